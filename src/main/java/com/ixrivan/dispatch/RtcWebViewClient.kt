package com.ixrivan.dispatch

import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

// host: the host of the server the user set, which also serves the call page.
internal class RtcWebViewClient(private val rtcHint: MutableState<String>, private val host: String) : WebViewClient() {
    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?,
    ) {
        val u = error?.url ?: ""
        if (Uri.parse(u).host?.lowercase() == host.lowercase()) {
            handler?.proceed()
        } else {
            handler?.cancel()
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        rtcHint.value = "通话页已打开，等待信令…"
        view?.evaluateJavascript(
            """
(function(){
  try{
    document.documentElement.classList.add('fill-ui','android-ui','show-local','in-talk');
    document.body.classList.add('android-ui','show-local','in-talk');
  }catch(e){}
  function bump(v){
    if(!v)return;
    v.setAttribute('playsinline','true');
    v.setAttribute('webkit-playsinline','true');
    v.setAttribute('autoplay','true');
    v.style.display='block';
    v.style.visibility='visible';
    var p=v.play();
    if(p&&p.catch){
      p.catch(function(){
        v.muted=true;
        v.play().catch(function(){});
      });
    }
  }
  bump(document.getElementById('remote'));
  var loc=document.getElementById('local');
  if(loc){loc.muted=true;bump(loc);}
})();
""",
            null,
        )
        view?.post { promoteRtcSurfaces(view) }
        view?.postDelayed({ promoteRtcSurfaces(view) }, 800)
        view?.postDelayed({ promoteRtcSurfaces(view) }, 2000)
    }
}
