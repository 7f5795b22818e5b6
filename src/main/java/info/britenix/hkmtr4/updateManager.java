/*
 * Startup and update screen for a per-city map package. It unpacks any bundled zip asset, then
 * either opens the map viewer or offers to download a fresh package from the server, extracting it
 * into the app's private files under the city name. A worker thread does the download or unzip and
 * reports back by posting string-tagged Messages (PROG:, <error>, <UNZIP-OK>, the saved path and
 * others) to a Handler on the UI thread. That Handler updates the progress bar, dialogs and Enter
 * button. The ulthread field serves as both a one-download-at-a-time lock and a cancel flag, and
 * the stored lastUpdate day number decides when to prompt.
 */
package info.britenix.hkmtr4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class updateManager extends Activity {
	/**
	 * Created by downloadFile on the UI thread, so handleMessage runs there. It stays null until
	 * the first download, so processFile calls made from CopyAssets report nothing.
	 */
	private Handler mHandler;
	/**
	 * Non-null while a download or its unzip is in progress. While it is set, downloadFile refuses
	 * to start another; once it is null, the handler drops messages and the download loop stops at
	 * its next chunk.
	 */
	private Thread ulthread;

	private String city;
	private String surl;
	private String filesdir;
	private String lang;

	private String Device_ID;
	
	public void onDestroy() {
		// Clearing the reference makes a running download close its file and return at its next
		// read, and makes the handler ignore any later messages.
		ulthread = null;
		super.onDestroy();
	}

	/**
	 * Copies in 1 KB chunks until read returns -1; neither stream is closed here.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Runs on a background thread started by onCreate. For each .zip in the asset root, an
	 * existing copy in the city folder under filesdir is re-extracted only when the private images
	 * folder is missing. Otherwise the asset is copied there and extracted. Non-zip assets are
	 * ignored, and a failed copy is silently skipped.
	 */
	private void CopyAssets() {
		AssetManager assetManager = getAssets();
		String[] files = null;
		try {
			files = assetManager.list("");
		} catch (IOException e) {
			Log.e("tag", e.getMessage());
		}

		for(String filename : files) {
			File tofile = new File(filesdir+"/"+city+"/"+filename);
			if(tofile.exists() && filename.endsWith(".zip")) {
				File imagesdir = new File(getFilesDir()+"/"+city+"/images/");
				if(!imagesdir.exists()) {					
					// The toast has to be posted to the UI thread because this method runs on a
					// worker.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(updateManager.this, getString(R.string.msgUnzippingFile), Toast.LENGTH_LONG).show();
						}
					});
					processFile(tofile);
				}
			} else if(filename.endsWith(".zip")) {
				Log.e("PRELOAD:", tofile.getAbsolutePath());
				try {
					InputStream in = assetManager.open(filename);
					OutputStream out = new FileOutputStream(tofile.getAbsoluteFile());
					copyFile(in, out);
					in.close();
					out.flush();
					out.close();
					processFile(tofile);
				} catch(Exception e) {

				}
			}
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);		
		this.setContentView(R.layout.updatemanager);	
		
		this.city = this.getResources().getString(R.string.city);
		this.surl = this.getResources().getString(R.string.surl);
		this.lang = this.getResources().getString(R.string.lang);
		
		File filedir;
		
		// Prepare directory for download
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Without mounted external storage the package is kept in private storage; processFile
			// always extracts into getFilesDir whichever folder holds the zip.
			filedir = this.getFilesDir();
		} else {
			filedir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/briteNix/");
		}
		if(!filedir.exists()) filedir.mkdirs(); 
		filesdir = filedir.getAbsolutePath();

		// Make sure city dir exist
		File citydir = new File(filesdir+"/"+city+"/");
		if(!citydir.exists()) citydir.mkdirs(); 	
		
		// copy and unpack the bundled package off the UI thread; the rest of the start follows it
		new Thread(new Runnable() {
			public void run() {
				CopyAssets();
				// This is posted to the main looper, so it runs only after onCreate returns and
				// Device_ID, set at the end of onCreate, is ready for checkUpdate. Enter is
				// enabled only once extracted images exist.
				runOnUiThread(new Runnable() {
					public void run() {
						if(isFinishing()) return;
						File imagesdir = new File(getFilesDir()+"/"+city+"/images/");
						if(imagesdir.exists()) findViewById(R.id.btEnter).setEnabled(true);

						checkUpdate(false);
					}
				});
			}
		}).start();

		Button setBt = (Button)findViewById(R.id.btEnter);
		setBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(updateManager.this, briteNixMetro.class);
				startActivity(intent);
			}
		});
		
		setBt = (Button)findViewById(R.id.btUpdate);
		setBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				checkUpdate(true);
			}
		});
		setBt = (Button)findViewById(R.id.btRemove);
		setBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				AlertDialog alertDialog = new AlertDialog.Builder(updateManager.this).create();
				alertDialog.setMessage(getString(R.string.msgReDownload));
				alertDialog.setButton2(getString(R.string.msgOkay), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						removePackage();
					}
				});
				alertDialog.setButton(getString(R.string.msgCancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialog.show();
			}
		});
		
		
		setBt = (Button)findViewById(R.id.btHelp);
		setBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
		        Intent i = new Intent(Intent.ACTION_VIEW);
		        i.setData(Uri.parse("http://www.metro-maps.example/support/?d=android&lang="+lang+"&c="+city));
		        startActivity(i);
			}
		});
		
		WebView wb = (WebView)findViewById(R.id.wbPromo);
		wb.getSettings().setJavaScriptEnabled(true);
		wb.setWebViewClient(new WebViewClient() {			
			// A failed load shows a blank page instead of the WebView's error page.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				view.loadUrl("about:blank");
			}
            // Every link followed in the promo view opens in an external viewer; returning true
            // stops the WebView loading it itself.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                return true;
            }
        });  
		Device_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
		wb.loadUrl("http://"+surl+"/promo/?android=1&v=4&lang="+lang+"&city="+city+"&did="+Device_ID);	
	}

	/**
	 * With update true it always downloads. Otherwise it prompts when lastUpdate is 7 or more days
	 * from today in either direction; for example, today 19000 and lu 18990 gives 10 > 6. Within 6
	 * days it goes straight to the map viewer. The default of 100 makes a first run prompt.
	 */
	protected void checkUpdate(boolean update) {
		SharedPreferences settings = getSharedPreferences("briteNix_"+city, MODE_PRIVATE);
		int lu = settings.getInt("lastUpdate", 100);

		if(update) {
			downloadFile("/api/update.asp?v=4&city="+city+"&lang="+lang+"&did="+Device_ID, filesdir+"/"+city+"/", city+"_"+lang+".zip", true);
		} else if(Math.abs(today() - lu) > 6) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setMessage(getString(R.string.msgCheckUpdate));
			alertDialog.setButton2(getString(R.string.msgYes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					downloadFile("/api/update.asp?v=4&city="+city+"&lang="+lang+"&did="+Device_ID, filesdir+"/"+city+"/", city+"_"+lang+".zip", true);
				}
			});
			alertDialog.setButton(getString(R.string.msgNo), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.show();
		} else {

			Intent intent = new Intent();
			intent.setClass(this, briteNixMetro.class);
			startActivity(intent);
		}
	}

	// days since 1970, the unit of lastUpdate
	private int today() {
		// Integer division of UTC milliseconds, so the day number changes at UTC midnight.
		return (int)((new Date()).getTime() / DateUtils.DAY_IN_MILLIS);
	}

	/**
	 * Deleting the cached zip stops downloadFile's length comparison from treating the package as
	 * current, so checkUpdate(true) fetches it again.
	 */
	protected void removePackage() {
		File f = new File(filesdir+"/"+city+"/", city+"_"+lang+".zip");
		if(f.exists()) f.delete();
		checkUpdate(true);
	}

	/**
	 * Extracts the zip into getFilesDir()/city, replacing existing files, then reports <UNZIP-OK>
	 * or <UNZIP-ERROR> through mHandler. Entries are listed with a ZipInputStream, but their bytes
	 * are read through the ZipFile.
	 */
	protected void processFile(File filename) {
		Message msg = new Message();
		ZipFile mainf;
		try {
			mainf = new ZipFile(filename, ZipFile.OPEN_READ);
			ZipInputStream zis = new ZipInputStream(new FileInputStream(filename));
			// The trailing separator stops a sibling folder such as city2 from passing the prefix
			// check below.
			String basePath = new File(getFilesDir()+"/"+city).getCanonicalPath() + File.separator;
			ZipEntry ze = null;
			while ((ze = zis.getNextEntry()) != null) {
				String fname = ze.getName();
				// Directory entries and anything under assets/data/ or stainfo/ are not written;
				// parent folders are created as files need them.
				if( !fname.endsWith("/") && !fname.startsWith("assets/data/") && !fname.startsWith("stainfo/") ){
					File f = new File(getFilesDir()+"/"+city+"/"+fname);
					// An entry whose resolved path leaves the city folder, such as ../x, is
					// skipped.
					if (!f.getCanonicalPath().startsWith(basePath)) {
						continue;
					}
					Log.e("STAFILE ", f.getAbsolutePath());
					if(f.exists())	{
						f.delete();
					}

					InputStream nis = mainf.getInputStream(ze);
					File dir = new File(f.getParent());
					if (!dir.exists()){
						dir.mkdirs();
					}

					OutputStream fo = new BufferedOutputStream(new FileOutputStream(f));
					final byte[] buf = new byte[1024];
					int c = 0;
					while ((c = nis.read(buf)) != -1) {
						fo.write(buf, 0, c);
					}
					fo.flush();
					fo.close();					
					nis.close();
				}
				Log.e("", fname);		
			}
			zis.close();
			mainf.close();
		} catch (IOException e) {
			msg.obj = "<UNZIP-ERROR>";
			// No message goes out before a download has created mHandler, or when the running
			// thread's name starts with STOP.
			if(mHandler != null && !Thread.currentThread().getName().startsWith("STOP"))
				mHandler.sendMessage(msg);
			return;
		}
		msg.obj = "<UNZIP-OK>";
		if(mHandler != null && !Thread.currentThread().getName().startsWith("STOP"))
			mHandler.sendMessage(msg);
	}

	/**
	 * Fetches surl plus file into savepath/savefile on ulthread and extracts it when unzip is set
	 * and the name ends in .zip. Must be called on the UI thread. If a download is already
	 * running, it only hides the progress bar and returns.
	 */
	protected void downloadFile(String file, final String savepath, final String savefile, final boolean unzip) {
		final String dlurl = "http://"+surl+file;
		ProgressBar pgbar = (ProgressBar)findViewById(R.id.pgUpdate);
		pgbar.setVisibility(View.VISIBLE);
		pgbar.setProgress(0);
		if(ulthread != null) {
			pgbar.setVisibility(View.INVISIBLE);
			return;
		} else {		
			ulthread = new Thread(new Runnable() {
				public void run() {
					Message msg = new Message();
					try {									
						File filedir = new File(savepath);
						File filename = new File(filedir.getPath() + "/" + savefile);
						Log.e("", filename.getAbsolutePath());

						if (!filedir.exists()) {
							filedir.mkdirs();
						}

						URL url = new URL(dlurl);
						HttpURLConnection conn = (HttpURLConnection)url.openConnection();
						conn.setDoInput(true);
						conn.setDoOutput(false);
						conn.setUseCaches(false);
						conn.setRequestMethod("GET");
						conn.setConnectTimeout(30000);
						conn.setReadTimeout(30000);  
						conn.connect();

						Log.e("SIZE: ", conn.getContentLength()+"");

						// A Content-Length equal to the local file's length counts as already
						// current; for example, a 1048576-byte response against a 1048576-byte
						// saved zip skips the download. The file is then re-extracted only if the
						// images folder is missing.
						if (conn.getContentLength() == filename.length()) {
							msg.obj = "<UP-TO-DATE>";
							File imagesdir = new File(getFilesDir()+"/"+city+"/images/");
							if(!imagesdir.exists()) 
								processFile(filename);
						} else {
							if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) { 
								if(filename.exists()) filename.delete();								
								InputStream is = conn.getInputStream();

								byte[] bs = new byte[1024];
								int len;
								OutputStream os = new FileOutputStream(filename);
								// The real download
								long total = 0;
								while ((len = is.read(bs)) != -1) {									
									// Checked for every chunk: clearing ulthread aborts here and
									// leaves a partial file behind.
									if(ulthread == null) {
										os.close();
										conn.disconnect();
										return;
									}
									os.write(bs, 0, len);
									total = total + len;									
									// Per-mille progress, with +10 on both sides so a length of 0
									// or -1 never divides by zero. For example, 512 of 1024 bytes
									// gives (512000+10)/1034 = 495. A queued Message cannot be
									// sent twice, so a new one is made after each send.
									msg.obj = "PROG:" + ((total*1000+10) / (conn.getContentLength()+10));									
									mHandler.sendMessage(msg);
									msg = new Message();
								}

								os.close();
								conn.disconnect();

								// Any mismatch between the written size and Content-Length is
								// reported as <wrong-length>.
								if (filename.length() == conn.getContentLength())
									msg.obj = filename.getAbsolutePath();
								else
									msg.obj = "<wrong-length>";

								if(!Thread.currentThread().getName().startsWith("STOP"))
									mHandler.sendMessage(msg);
								msg = new Message();

								// The unzip runs on this same thread after the path message. The
								// handler therefore sees the path first, keeping ulthread set, and
								// then <UNZIP-OK> or <UNZIP-ERROR>.
								if(filename.getAbsolutePath().endsWith(".zip") && unzip) {
									processFile(filename);
								}

							} else {
								msg.obj = "<error>";
							}
						}
						conn.disconnect();
					} catch (MalformedURLException e) {
						msg.obj = "<error>";
						Log.e("", "error: " + e.getMessage(), e);
					} catch (IOException e) {
						msg.obj = "<error>";
						Log.e("", "error: " + e.getMessage(), e);
					}
					// Final report: <UP-TO-DATE>, <error>, or, after a completed download, an
					// empty Message that the handler ignores because obj is null.
					if(!Thread.currentThread().getName().startsWith("STOP"))
						mHandler.sendMessage(msg);
				}
			});

			mHandler = new Handler() {
				public void handleMessage(Message msg) {
					// Messages that arrive after ulthread is cleared are dropped, so a finished or
					// cancelled download shows no stale dialogs.
					if (msg != null && msg.obj != null && ulthread != null) {
						if (msg.obj.toString().startsWith("<error>")) {		
							AlertDialog alertDialog = new AlertDialog.Builder(updateManager.this).create();
							alertDialog.setMessage(getString(R.string.errDownloadError));
							alertDialog.setButton(getString(R.string.msgOkay), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									return;
								}
							}); 
							if(!isFinishing()) alertDialog.show();
							
							findViewById(R.id.pgUpdate).setVisibility(View.INVISIBLE);
							ulthread = null;
						} else if (msg.obj.toString().startsWith("<wrong-length>")) {
							AlertDialog alertDialog = new AlertDialog.Builder(updateManager.this).create();
							alertDialog.setMessage(getString(R.string.errFileCorrupted));
							alertDialog.setButton(getString(R.string.msgOkay), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									return;
								}
							});
							if(!isFinishing()) alertDialog.show();
							
							findViewById(R.id.pgUpdate).setVisibility(View.INVISIBLE);
							ulthread = null;
						} else if (msg.obj.toString().startsWith("<UNZIP-ERROR>")) { 
							AlertDialog alertDialog = new AlertDialog.Builder(updateManager.this).create();
							alertDialog.setMessage(getString(R.string.errUnzipErr));
							alertDialog.setButton(getString(R.string.msgOkay), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									return;
								}
							});
							alertDialog.show();
							ulthread = null;
						} else if (msg.obj.toString().startsWith("<UNZIP-OK>")) {
							// Only a successful unzip enables Enter and stamps lastUpdate with
							// today.
							File imagesdir = new File(getFilesDir()+"/"+city+"/images/");
							if(imagesdir.exists()) findViewById(R.id.btEnter).setEnabled(true);	
							findViewById(R.id.pgUpdate).setVisibility(View.INVISIBLE);
							getSharedPreferences("briteNix_"+city, MODE_PRIVATE).edit().putInt("lastUpdate", today()).commit();
							
							AlertDialog alertDialog = new AlertDialog.Builder(updateManager.this).create();
							alertDialog.setMessage(getString(R.string.msgDownloaded));
							alertDialog.setButton(getString(R.string.msgOkay), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									return;
								}								
							});
							if(!isFinishing()) alertDialog.show();
							ulthread = null;		
						} else if (msg.obj.toString().startsWith("PROG:")) {
							// The text after the five-character PROG: prefix is the per-mille
							// value.
							int prog = Integer.parseInt(msg.obj.toString().substring(5));
							ProgressBar pgbar = (ProgressBar)findViewById(R.id.pgUpdate);
							pgbar.setVisibility(View.VISIBLE);
							pgbar.setProgress(prog);
						} else {
							// Reached for <UP-TO-DATE> and for the saved path; both count as a
							// check done today.
							SharedPreferences settings = getSharedPreferences("briteNix_"+city, MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putInt("lastUpdate", today());
							editor.commit();

							findViewById(R.id.pgUpdate).setVisibility(View.INVISIBLE);
							if(msg.obj.toString().startsWith("<UP-TO-DATE>")) {
								Toast.makeText(updateManager.this, getString(R.string.msgNoUpdate), Toast.LENGTH_SHORT).show();
								findViewById(R.id.pgUpdate).setVisibility(View.INVISIBLE);
								ulthread = null;
							} else if(msg.obj.toString().endsWith(".zip")) {
								// With unzip set, the lock stays held so the coming <UNZIP-OK> or
								// <UNZIP-ERROR> still passes the ulthread check.
								if(unzip) {
									Toast.makeText(updateManager.this, getString(R.string.msgUnzippingFile), Toast.LENGTH_LONG).show();
								} else {
									ulthread = null;									
								}
							} else {
								ulthread = null;
							}
						}
					}
				}
			};
			// Started only after mHandler is assigned, because the worker posts to it.
			ulthread.start();
		}
	}
}
