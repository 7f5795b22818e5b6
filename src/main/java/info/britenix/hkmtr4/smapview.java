/*
 * Shows a station map in a WebView. It prefers a page and image stored in a local zip archive and
 * falls back to a remote page built from the intent extras. onCreate keeps the extras in a field
 * so the button listener can read the coordinates later. The button hands those coordinates to an
 * external map app. The local path copies the two archive entries into the cache dir before
 * loading the page, and a banner ad is added at the end.
 */
package info.britenix.hkmtr4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class smapview extends Activity {
    
    private Bundle bundle;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.smapview);
                
        // Later code reads lat and lng as floats, and surl, staid, did, lang, filesdir and city as
        // strings.
        bundle = getIntent().getExtras();
        
        Button setBt = (Button) findViewById(R.id.btGMap);
        setBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Intent in = new Intent(Intent.ACTION_VIEW);
					// For example, lat 22.3 and lng 114.17 give "geo:22.3,114.17?z=17", a geo URI
					// at zoom 17.
					in.setData(Uri.parse("geo:" + bundle.getFloat("lat") + "," + bundle.getFloat("lng") + "?z=17"));
					startActivity(in);
				} catch (Exception e) {
	            	AlertDialog alert = new AlertDialog.Builder(smapview.this).create();
	            	alert.setMessage("無法顯示，請確認您的設備中已經安裝Google地圖");
	            	alert.setButton("好", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {}
	                });
	            	// Showing a dialog on a finishing activity can fail, so the alert is skipped
	            	// in that case.
	            	if (!isFinishing()) alert.show();
				}
			}
        });
        
        WebView smap = (WebView) findViewById(R.id.smap);
        smap.getSettings().setJavaScriptEnabled(true);
        smap.getSettings().setBuiltInZoomControls(true);
        smap.getSettings().setUseWideViewPort(true);
        smap.setInitialScale(50);
        smap.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps link navigation inside this WebView.
                return false;
            }
        });
                
        // This URL is built before the try block so both the else branch and the catch can fall
        // back to it.
        String smapurl = "http://" + bundle.getString("surl") + "/api/roadmap.asp?v=3&loc=5&staid=" + bundle.getString("staid") + "&did=" + bundle.getString("did") + "&lang=" + bundle.getString("lang");
        try {
    		// Expects the archive at filesdir/city/city_lang.zip; if it cannot be read, the
    		// remote page is loaded instead.
    		File zipf = new File(bundle.getString("filesdir") + "/" +  bundle.getString("city") + "/" + bundle.getString("city") + "_" + bundle.getString("lang") + ".zip");
    		// A missing or unreadable archive throws IOException here, which the catch turns into
    		// the remote fallback.
    		ZipFile mainf = new ZipFile(zipf, ZipFile.OPEN_READ);
    		ZipEntry ze1 = new ZipEntry("stainfo/sta_" + bundle.getString("staid") + ".htm");
    		ZipEntry ze2 = new ZipEntry("stainfo/sta_" + bundle.getString("staid") + ".png");
    		InputStream stream1 = mainf.getInputStream(ze1);
    		// getInputStream returns null when no entry has the given name.
    		InputStream stream2 = mainf.getInputStream(ze2);
    		// Both entries are extracted when both exist; otherwise the remote page is used.
    		if (stream1!=null && stream2!=null){
        		// Extract the station page and its map image into the cache dir
        		String fname = ze1.getName();
        		File f1 = new File(getCacheDir() + "/" + fname);
        		if(f1.exists()) f1.delete();
        		File dir = new File(f1.getParent());
        		// This creates the cache stainfo folder, which the image written next also uses.
        		if(!dir.exists()) dir.mkdirs();
        		OutputStream fo = new BufferedOutputStream(new FileOutputStream(f1));
        		int c;
        		// One 1 KB buffer is reused for both copies.
        		byte[] buf = new byte[1024];
        		while( (c = stream1.read( buf )) != -1)
        			fo.write( buf, 0, c );
        		fo.flush();
        		fo.close();
        		stream1.close();
        		
        		File f2 = new File(getCacheDir() + "/" + ze2.getName());
        		if(f2.exists()) f2.delete();
        		fo = new BufferedOutputStream(new FileOutputStream(f2));
        		while( (c = stream2.read( buf )) != -1)
        			fo.write( buf, 0, c );
        		fo.flush();
        		fo.close();
        		stream2.close();        		
        		// The page and image now sit side by side in the same cache folder.
        		smap.loadUrl("file://" + f1.getAbsolutePath());
    		} else {
                smap.loadUrl(smapurl);
    		}
    		mainf.close();
        } catch (IOException e) {
			e.printStackTrace();
			smap.loadUrl(smapurl);
		}
        
        // The ad unit id comes from string resources.
        AdView adView = new AdView(this, AdSize.BANNER, this.getResources().getString(R.string.adsID));
        LinearLayout layout = (LinearLayout) findViewById(R.id.ads);
        layout.addView(adView);
        adView.loadAd(new AdRequest());
    }
}
