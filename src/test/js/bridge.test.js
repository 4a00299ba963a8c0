// Runs the page side of the bridge (src/main/assets) in node:vm with a minimal window and document.
const test = require("node:test");
const assert = require("node:assert");
const fs = require("node:fs");
const vm = require("node:vm");

const assets = __dirname + "/../../main/assets/";
const scripts = ["native-ui.js", "native-bridge.js"].map((name) =>
  new vm.Script(fs.readFileSync(assets + name, "utf8"), {filename: name}));

function page() {
  const elements = [], posted = [], listeners = [], events = new EventTarget();
  const context = vm.createContext({
    Event, Response, Blob,
    __code369NativeStyles: "html{overscroll-behavior:none}",
    addEventListener: events.addEventListener.bind(events),
    dispatchEvent: events.dispatchEvent.bind(events),
    fetch: async (url) => new Response(new Blob(["hi " + url], {type: "text/plain"})),
    FileReader: class {
      readAsDataURL(blob) {
        blob.arrayBuffer().then((bytes) => {
          this.result = "data:" + blob.type + ";base64," + Buffer.from(bytes).toString("base64");
          this.onload();
        });
      }
    },
    Code369Native: {
      postMessage: (text) => posted.push(JSON.parse(text)),
      addEventListener: (type, listener) => listeners.push(listener),
    },
    document: {
      head: null,
      documentElement: {lang: "he", appendChild: (element) => elements.push(element)},
      createElement: (tag) => ({tag}),
      getElementById: (id) => elements.find((element) => element.id === id) || null,
    },
  });
  context.window = context;
  for (let run = 0; run < 2; run++) scripts.forEach((script) => script.runInContext(context));
  const reply = (body) => listeners.forEach((listener) => listener({data: JSON.stringify(body)}));
  return {app: context.Code369App, context, elements, posted, reply};
}

test("the bridge gives the page its styles and Code369App", async () => {
  const {app, context, elements, posted, reply} = page();
  assert.deepStrictEqual(elements.map((element) => [element.tag, element.textContent]),
    [["style", "html{overscroll-behavior:none}"]]);

  const saved = app.send("appearance", {color: "#101b24"});
  assert.deepStrictEqual(posted[0], {id: posted[0].id, command: "appearance", language: "he", color: "#101b24"});
  reply({id: "other", ok: true});
  reply({id: posted[0].id, ok: true});
  await saved;
  const refused = app.send("share", {});
  reply({id: posted[1].id, ok: false, error: "busy"});
  await assert.rejects(refused, /busy/);

  const download = app.download("https://studio.example/a.txt", "a.txt");
  await new Promise((resolve) => setTimeout(resolve, 10));
  assert.deepStrictEqual(JSON.parse(JSON.stringify(posted[2].files)), [{name: "a.txt",
    data: "data:text/plain;base64," + Buffer.from("hi https://studio.example/a.txt").toString("base64")}]);
  assert.strictEqual(posted[2].command, "save");
  reply({id: posted[2].id, ok: true});
  await download;

  assert.strictEqual(app.handleBack(), false);
  context.addEventListener("code369back", (event) => event.preventDefault());
  assert.strictEqual(app.handleBack(), true);

  delete context.Code369Native;
  await assert.rejects(app.send("save", {}), /unavailable/);
});
