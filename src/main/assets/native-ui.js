// Adds the app's native styles to the page as one <style> element. The bridge runs at document
// start and again after the page loads, so a second run finds the element and stops.
(function () {
  if (document.getElementById("code369-native-styles")) return;
  var style = document.createElement("style");
  style.id = "code369-native-styles";
  style.textContent = window.__code369NativeStyles || "";
  // At document start <head> may not exist yet; the root element always does.
  (document.head || document.documentElement).appendChild(style);
})();
