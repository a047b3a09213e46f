/*
 * Ties the activity's WebView to native navigation, media and layout handling. Each page start and
 * finish refreshes playbackNavigation, runs PlayerAdCleaner on the page and injects two style
 * blocks, which their ids keep from being added twice; page finish also adds the OTA checker
 * script once. History updates switch orientation and immersive mode depending on whether
 * playbackNavigation reports a player page. Top-level navigations go through an ordered rule chain
 * in shouldOverrideUrlLoading. Every resource request passes through shouldInterceptRequest, which
 * blocks first and then tries the activity's local interceptors in a fixed priority.
 */
package com.lormefen.app

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The activity supplies navigation state, orientation, immersive mode and the request
 * interceptors; context is used only to launch external intents.
 */
class MainActivityWebViewClient(
    private val mainActivity: MainActivity,
    private val context: Context
) : WebViewClient() {

    /**
     * Adds a stylesheet that makes video elements fill their box while staying within the
     * viewport; the id check means the calls from onPageStarted and onPageFinished add it only
     * once per document.
     */
    private fun injectVideoFitting(view: WebView) {
        val js = """
            (function() {
                var styleId = 'lormefen-native-video-fit';
                if (!document.getElementById(styleId)) {
                    var style = document.createElement('style');
                    style.id = styleId;
                    style.textContent = 'video, .wfp-video, .wfp-video-layer video { width: 100% !important; height: 100% !important; max-width: 100vw !important; max-height: 100vh !important; }';
                    var target = document.head || document.documentElement;
                    if (target) target.appendChild(style);
                }
            })();
        """.trimIndent()
        view.evaluateJavascript(js, null)
    }

    /** Encaixa auth/perfis no mobile nativo (sem depender do servidor). */
    private fun injectMobileAuthFitting(view: WebView) {
        // These rules apply only inside a media query for widths up to 768px or portrait screens,
        // so wider landscape layouts keep the page's own styles; the fixed id guards against
        // duplicates, as with the video style.
        val js = """
            (function() {
                var styleId = 'lormefen-mobile-auth-fit';
                if (!document.getElementById(styleId)) {
                    var style = document.createElement('style');
                    style.id = styleId;
                    style.textContent = `
                        @media (max-width: 768px), screen and (orientation: portrait) {
                            .auth-card > .account-wordmark, .profiles-page > .account-wordmark {
                                width: clamp(125px, 34vw, 155px) !important;
                                height: 38px !important;
                                margin-bottom: 6px !important;
                            }
                            .auth-card h1 {
                                font-size: clamp(1.22rem, 4.8vw, 1.42rem) !important;
                                margin: 4px 0 8px !important;
                            }
                            .auth-copy {
                                font-size: 0.82rem !important;
                                line-height: 1.35 !important;
                            }
                            .auth-card form {
                                gap: 10px !important;
                                margin-top: 14px !important;
                            }
                            .auth-card label {
                                font-size: 0.74rem !important;
                                gap: 4px !important;
                            }
                            .auth-card input, .profile-form input {
                                min-height: 40px !important;
                                padding: 0 12px !important;
                                font-size: 0.88rem !important;
                                border-radius: 9px !important;
                            }
                            .auth-submit {
                                min-height: 42px !important;
                                font-size: 0.92rem !important;
                                border-radius: 10px !important;
                                margin-top: 4px !important;
                            }
                            .auth-page-register {
                                padding: 16px 14px !important;
                            }
                            .auth-card {
                                padding: 18px 16px !important;
                                max-width: 100% !important;
                            }
                        }
                    `;
                    var target = document.head || document.documentElement;
                    if (target) target.appendChild(style);
                }
            })();
        """.trimIndent()
        view.evaluateJavascript(js, null)
    }

    /**
     * Updates playbackNavigation with the starting URL and applies ad cleanup and both style
     * injections; onPageFinished repeats these, and the style ids keep the second pass from
     * duplicating them.
     */
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        mainActivity.playbackNavigation.updatePage(url)
        PlayerAdCleaner.cleanCurrentPage(view)
        injectVideoFitting(view)
        injectMobileAuthFitting(view)
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)

        // In-page history changes reach this callback as well as full loads, so the page is
        // updated here before isPlayerPage is read.
        mainActivity.playbackNavigation.updatePage(url)

        // Player pages lock to sensor landscape and enter immersive fullscreen; any other page
        // returns to portrait and leaves both fullscreen and the immersive lock.
        if (mainActivity.playbackNavigation.isPlayerPage()) {
            mainActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            mainActivity.applyImmersiveFullscreen(true)
        } else {
            mainActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            mainActivity.applyImmersiveFullscreen(false)
            mainActivity.applyImmersiveLock(false)
        }
    }

    /**
     * Returns true to cancel the navigation and false to let the WebView load it; the rules are
     * checked in order and the first match decides.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        val url = request.url.toString()
        val lowerUrl = url.lowercase()
        // Host and path are lowercased once so the later checks ignore case; a URL with no host
        // gives an empty string, which matches no domain rule and is not localhost.
        val host = request.url.host.orEmpty().lowercase()
        val lowerPath = request.url.path.orEmpty().lowercase()
        // Joining host and path lets one test find "hls" in either, e.g. host "cdn1" and path
        // "/hls/x" give "cdn1/hls/x".
        val hostAndPath = host + lowerPath
        val isLocalHost = host == "localhost" || host == "127.0.0.1"
        
        // Regra exclusiva: Canais do WhatsApp abrem no app oficial, nunca dentro do WebView
        if (request.url.scheme.equals("https", ignoreCase = true) &&
            request.url.host.equals("whatsapp.com", ignoreCase = true) &&
            request.url.path.orEmpty().startsWith("/channel/")
        ) {
            // Only the exact host whatsapp.com matches here; a failed launch, such as no app for
            // the link, is swallowed and the navigation is still cancelled.
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, request.url))
            }
            return true
        }

        // Checkout (Cakto) e checkouts confiáveis navegam dentro do próprio WebView
        if (hostMatches(host, "cakto.com.br") || PlayerAdCleaner.isTrustedCheckout(request.url)) {
            return false // false = deixa o WebView carregar a URL normalmente
        }
        
        // Permitir links internos para o backend local
        if (isLocalHost || hostMatches(host, "tmdb.org")) {
            return false
        }

        // Streams de vídeo (como StreamTape) carregam normalmente no player
        if (host.contains("streamtape") || lowerPath.contains(".mp4") || 
            lowerPath.contains(".m3u8") || lowerPath.contains(".ts") || 
            lowerPath.contains(".key") || lowerPath.contains("/canal/") || 
            hostAndPath.contains("hls") || hostMatches(host, "hubby.cx") || 
            host.contains("playercdn") || hostMatches(host, "nixplay.lat")) {
            return false // Permite a stream do vídeo e segmentos HLS
        }
        
        // Blocked URLs are cancelled here; shouldInterceptRequest applies the same check to
        // subresource requests.
        if (PlayerAdCleaner.shouldBlock(request.url)) return true

        // Every non-http(s) scheme is cancelled; only URLs mentioning whatsapp, pix or cakto are
        // first offered to another app, and a failed launch is ignored.
        if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://")) {
            if (lowerUrl.contains("whatsapp") || lowerUrl.contains("pix") || lowerUrl.contains("cakto")) {
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (_: Exception) {}
                return true
            }
            return true
        }
        
        // Se chegou aqui e é um redirecionamento principal, mas não é local nem do checkout, ABORTA (evita sair do LormeFen)
        // Bloqueia configuração do ad script ou redirect no top frame
        return request.isForMainFrame && !isLocalHost && !host.contains("lormefen")
    }

    /**
     * Returns the first non-null response, so a request matched by several interceptors is served
     * by the earliest: blocking comes before all, and local HLS media comes first among the
     * activity's interceptors.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        return try {
            if (PlayerAdCleaner.shouldBlock(request.url)) {
                return PlayerAdCleaner.emptyResponse()
            }
            // A mídia local (HLS) tem prioridade sobre as demais interceptações
            val localMedia = mainActivity.interceptLocalMediaStream(request)
            if (localMedia != null) return localMedia

            val channelMedia = mainActivity.interceptDirectChannelMedia(request)
            if (channelMedia != null) return channelMedia

            val local = mainActivity.interceptLocalPlayback(request)
            if (local != null) return local

            val asset = mainActivity.interceptLocalAssets(request)
            if (asset != null) return asset

            // Falling back to the default lets the WebView fetch the resource itself.
            super.shouldInterceptRequest(view, request)
        } catch (error: Throwable) {
            Log.e("LormeFenWebView", "Falha ao interceptar recurso", error)
            null
        }
    }

    /**
     * Accepts the domain itself or any subdomain: "pay.cakto.com.br" matches "cakto.com.br", while
     * "notcakto.com.br" does not because the suffix needs the leading dot.
     */
    private fun hostMatches(host: String, domain: String): Boolean =
        host == domain || host.endsWith(".$domain")

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Every certificate error cancels the load, whatever the error type or host.
        handler.cancel()
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)

        PlayerAdCleaner.cleanCurrentPage(view)
        injectVideoFitting(view)
        injectMobileAuthFitting(view)

        // Injeta o verificador OTA ao finalizar a página
        val checkerJs = """
            (function() {
                if (!document.getElementById('lormefen-ota-script') && !document.getElementById('lormefen-ota-modal')) {
                    var s = document.createElement('script');
                    s.id = 'lormefen-ota-script';
                    s.src = '/ota-checker.js';
                    document.body.appendChild(s);
                }
            })();
        """.trimIndent()
        view.evaluateJavascript(checkerJs, null)
    }
}
