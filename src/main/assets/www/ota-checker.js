(function () {
  var bridge = window.LormeFenOTA;
  if (!bridge || document.getElementById('lormefen-ota-modal')) return;
  fetch('https://api.github.com/repos/example-owner/example-releases/releases/latest')
    .then(function (response) { return response.ok ? response.json() : null; })
    .then(function (release) {
      if (!release || !release.tag_name) return;
      var tag = String(release.tag_name);
      if (tag.replace(/^v/, '') === bridge.getVersionName()) return;
      var asset = (release.assets || []).filter(function (item) { return /\.apk$/i.test(item.name); })[0];
      if (!asset) return;
      var modal = document.createElement('div');
      modal.id = 'lormefen-ota-modal';
      modal.style.cssText = 'position:fixed;left:16px;right:16px;bottom:16px;z-index:2147483647;padding:16px;border-radius:12px;background:#222;color:#fff;font:14px sans-serif';
      var text = document.createElement('p');
      text.textContent = 'Nova versão ' + tag + ' disponível.';
      var button = document.createElement('button');
      button.textContent = 'Atualizar';
      button.onclick = function () {
        button.disabled = true;
        bridge.startDownload(asset.browser_download_url, asset.digest || '', tag, asset.size || 0);
      };
      modal.appendChild(text);
      modal.appendChild(button);
      document.body.appendChild(modal);
      window.lormefenOtaProgress = function (percent, message) { text.textContent = message; };
      window.lormefenOtaError = function (message) { text.textContent = message; button.disabled = false; };
    })
    .catch(function () {});
})();
