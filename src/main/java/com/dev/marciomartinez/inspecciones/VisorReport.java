/*
 * Shows a server report page in a WebView with JavaScript, zoom controls and an initial scale of
 * 140 percent. Any download the page starts is handed to the system DownloadManager. Links open
 * inside the same WebView because the client returns false for every URL. The Back key and the
 * action bar Up button step back through the WebView history and close the activity only when
 * there is no history left.
 */
package com.dev.marciomartinez.inspecciones;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class VisorReport extends AppCompatActivity {
    /**
     * Set in onCreate and read by onKeyDown and onOptionsItemSelected.
     */
    WebView view;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visor_report);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        view=(WebView)findViewById(R.id.webView1);
        view.getSettings().setJavaScriptEnabled(true);
        view.setInitialScale(140);
        view.getSettings().setBuiltInZoomControls(true);
        view.loadUrl("https://reports.example/ReportServer/Pages/ReportViewer.aspx?%2fNOC%2fInspeccionesResumenDet&rs:Command=Render\n" +
                "\n");

        view.setDownloadListener(new DownloadListener() {
            // Builds a download request that carries the page's cookies for that URL and the
            // WebView's user agent, so the server sees the same session. The file name comes from
            // URLUtil.guessFileName using the content disposition and MIME type. The file goes to
            // the public Downloads folder, and the notification stays after completion.
            public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype,long contentLength) {
                // Descarga de archivo
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimetype);
                String cookies = CookieManager.getInstance().getCookie(url);
                request.addRequestHeader("cookie", cookies);
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription("Descargando archivo...");
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(  Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url,contentDisposition,mimetype));
                // The id returned by enqueue is not kept, so progress shows only through the
                // system notification.
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(getApplicationContext(), "Descargando Archivo...", Toast.LENGTH_LONG).show();
            }
        });
        view.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url){
                return false;
            }

        });
    }
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the key-down of Back is handled here; returning true consumes it, so the default
        // Back handling that would close the activity does not also run.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))
        {
            if (view.canGoBack() == true)
            {
                view.goBack();
            }
            else
            {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With history, Up goes back and returns true; with none, finish is called and the item
        // still passes to the superclass.
        if(item.getItemId() == android.R.id.home )
        {
            if (view.canGoBack() == true) {
                view.goBack();
                return true;
            }
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
