/*
 * Filters ads and unwanted navigation for the player's WebView at two levels. On the native side,
 * shouldBlock checks a request's host against a fixed domain list, and emptyResponse supplies a
 * 204 body to return in place of a blocked request. The checkout checks decide which navigations
 * to allow. On the page side, the injected script wraps window.open, guards top.location against
 * framed pages and cancels clicks on external new-tab links. It lets through only the checkout
 * domain and a set of app hosts.
 */
package com.lormefen.app

import android.net.Uri
import android.webkit.WebResourceResponse
import android.webkit.WebView
import java.io.ByteArrayInputStream

object PlayerAdCleaner {
    private const val CAKTO_DOMAIN = "cakto.com.br"

    private val blockedHosts = setOf(
        "adsterra.com",
        "clickadu.com",
        "exoclick.com",
        "popads.net",
        "hilltopads.com",
        "propellerads.com",
        "monetag.com",
        "adcash.com",
        "bet365.com",
        "1xbet.com",
        "betfair.com",
        "blaze.com",
        "stake.com",
        "popunder.net",
        "popcash.net",
        "juicyads.com",
        "trafficjunky.com",
        "ydx.yandex.com",
        "doubleclick.net",
        "googlesyndication.com"
    )

    fun shouldBlock(uri: Uri): Boolean {
        val host = uri.host?.lowercase() ?: return false
        // Matches by whole domain suffix: for an entry example.net, both example.net and
        // cdn.example.net match, but notexample.net does not.
        return blockedHosts.any { host == it || host.endsWith(".$it") }
    }

    fun isTrustedCheckout(uri: Uri?): Boolean {
        // A null URI or one without a host becomes an empty string, which fails both tests.
        val host = uri?.host?.lowercase().orEmpty()
        return host == CAKTO_DOMAIN || host.endsWith(".$CAKTO_DOMAIN")
    }

    fun isTrustedCheckoutNavigation(currentUri: Uri?, targetUri: Uri): Boolean {
        // && binds tighter than ||, so a target on the checkout domain is always allowed. Any
        // other target is allowed only from a checkout page, over http or https, and when its host
        // is not blocked. A blocked host reached from a checkout page gives false.
        return isTrustedCheckout(targetUri) ||
            isTrustedCheckout(currentUri) &&
            targetUri.scheme?.lowercase() in setOf("https", "http") &&
            !shouldBlock(targetUri)
    }

    /**
     * A 204 status with an empty stream gives the WebView a complete response that has no content.
     */
    fun emptyResponse(): WebResourceResponse =
        WebResourceResponse(
            "text/plain",
            "UTF-8",
            204,
            "No Content",
            emptyMap(),
            ByteArrayInputStream(ByteArray(0))
        )

    /**
     * Both functions run the same script, and its window flag makes a second run on the same page
     * do nothing. A newly loaded page has no flag, so the script must be run again for it.
     */
    fun install(webView: WebView) = cleanCurrentPage(webView)
    fun cleanCurrentPage(webView: WebView) = webView.evaluateJavascript(redirectBlockerScript, null)

    /**
     * Blocked window.open calls return null, and allowed ones default the target to _blank.
     * isInternalApp uses substring includes, not the suffix match of isCakto, so any hostname
     * containing one of its strings passes. Redefining top.location works only where the frame may
     * touch window.top, and any error is swallowed. The click listener uses the capture phase, so
     * it runs before page handlers. It walks up from the clicked element to body, looking for an
     * anchor.
     */
    private const val redirectBlockerScript = """(() => {
  if (window.__lormefenProBlockerActive) return;
  window.__lormefenProBlockerActive = true;

  const isCakto = (url) => {
    try {
      if (!url) return false;
      const host = new URL(url, location.href).hostname.toLowerCase();
      return host === 'cakto.com.br' || host.endsWith('.cakto.com.br');
    } catch (_) { return false; }
  };

  const isInternalApp = (url) => {
    try {
      if (!url) return false;
      const host = new URL(url, location.href).hostname.toLowerCase();
      return host.includes('lormefen') || 
             host.includes('localhost') || host.includes('127.0.0.1') || 
             host.includes('hubby.cx') || host.includes('playercdn') || host.includes('tmdb.org');
    } catch (_) { return false; }
  };

  // 1. Bloqueia window.open para popups e abas externas indesejadas
  const originalOpen = window.open;
  window.open = function(url, target, features) {
    if (url && isCakto(url)) {
      return originalOpen.call(window, url, target || '_blank', features);
    }
    console.log('[LormeFen Blocker] Popup window.open bloqueado:', url);
    return null;
  };

  // 2. Impede sequestro da janela principal (top.location) por iframes
  try {
    if (window.top && window.top !== window) {
      const preventTopRedirect = (obj) => {
        try {
          Object.defineProperty(obj, 'location', {
            configurable: false,
            get: () => location,
            set: (val) => {
              if (val && (isCakto(val) || isInternalApp(val))) {
                location.href = val;
              } else {
                console.log('[LormeFen Blocker] Tentativa de redirecionamento pelo iframe bloqueada:', val);
              }
            }
          });
        } catch (_) {}
      };
      preventTopRedirect(window.top);
    }
  } catch (_) {}

  // 3. Trava cliques em links externos target="_blank" de anúncios
  document.addEventListener('click', (e) => {
    let targetElement = e.target;
    while (targetElement && targetElement !== document.body) {
      if (targetElement.tagName === 'A') {
        const href = targetElement.getAttribute('href');
        const targetAttr = targetElement.getAttribute('target');
        if (targetAttr === '_blank' && href && !isCakto(href) && !isInternalApp(href)) {
          e.preventDefault();
          e.stopPropagation();
          console.log('[LormeFen Blocker] Clique em link externo _blank bloqueado:', href);
          return false;
        }
      }
      targetElement = targetElement.parentElement;
    }
  }, true);
})();"""
}
