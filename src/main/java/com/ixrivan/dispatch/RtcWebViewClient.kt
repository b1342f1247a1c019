/*
 * Drives the call page's WebView. A TLS error cancels the load, and each finished page load
 * updates the hint, injects script that makes the video elements play, and schedules
 * promoteRtcSurfaces.
 */
package com.ixrivan.dispatch

import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

internal class RtcWebViewClient(private val rtcHint: MutableState<String>) : WebViewClient() {
    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?,
    ) {
        // A certificate that fails validation is never passed over, so the call page and its
        // signalling load only over the same valid TLS that Api's requests to this server need.
        handler?.cancel()
    }

    /**
     * The script mutes the local video before playing it, and retries any element whose play
     * promise rejects after muting it, since browsers allow muted playback to start without a user
     * gesture.
     */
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
        // promoteRtcSurfaces runs three times: on the next message loop turn, then after 800 and
        // after 2000 milliseconds.
        view?.post { promoteRtcSurfaces(view) }
        view?.postDelayed({ promoteRtcSurfaces(view) }, 800)
        view?.postDelayed({ promoteRtcSurfaces(view) }, 2000)
    }
}
