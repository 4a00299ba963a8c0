// window.Code369App: the page's side of the native bridge. Each command is posted as JSON through
// Code369Native; the app replies with {id, ok, error} to settle the command's promise.
(function () {
  if (window.Code369App) return;
  var pending = {};
  var next = 0;

  if (window.Code369Native) {
    window.Code369Native.addEventListener("message", function (event) {
      var reply;
      try {
        reply = JSON.parse(event.data);
      } catch (error) {
        return;
      }
      var waiting = reply && pending[reply.id];
      if (!waiting) return;
      delete pending[reply.id];
      if (reply.ok) waiting.resolve(reply);
      else waiting.reject(new Error(reply.error || "failed"));
    });
  }

  function send(command, fields) {
    if (!window.Code369Native) return Promise.reject(new Error("unavailable"));
    var id = "native-" + (++next);
    var message = Object.assign({
      id: id,
      command: command,
      language: document.documentElement.lang || ""
    }, fields);
    return new Promise(function (resolve, reject) {
      pending[id] = {resolve: resolve, reject: reject};
      window.Code369Native.postMessage(JSON.stringify(message));
    });
  }

  window.Code369App = {
    send: send,

    // True when a "code369back" listener called preventDefault(): the page handled back.
    handleBack: function () {
      var event = new Event("code369back", {cancelable: true});
      window.dispatchEvent(event);
      return event.defaultPrevented;
    },

    // Turns a download from the studio (or its blob: URLs) into a "save" of one file.
    download: function (url, name) {
      return fetch(url).then(function (response) {
        if (!response.ok) throw new Error("failed");
        return response.blob();
      }).then(function (blob) {
        return new Promise(function (resolve, reject) {
          var reader = new FileReader();
          reader.onload = function () { resolve(reader.result); };
          reader.onerror = function () { reject(reader.error); };
          reader.readAsDataURL(blob);
        });
      }).then(function (data) {
        return send("save", {files: [{name: name, data: data}]});
      });
    }
  };
})();
