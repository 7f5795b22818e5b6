/*
 * Lets the user choose an origin and a destination station, each as a line in one gallery plus a
 * station in a second gallery, and then shows the route between them as a summary, fares and a
 * station table. preLoad fills static icon arrays that the two inner adapters read. loadStation
 * fills the per-side name and id arrays for the line being shown, and loadAllStations lazily fills
 * shared all-station tables that the map page, search, nearest-station and favourites use. A route
 * comes from a cache file, from a line of a zipped route archive, or from a server download on a
 * worker thread whose result returns through a Handler on the main thread; loadRouteXml and
 * loadRouteStation then render it. Which of the scrSel, scrRes, scrMap and searchView panels is
 * visible is the screen state, and the back key unwinds it one step at a time.
 */
package info.britenix.hkmtr4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings.Secure;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implements LocationListener so that findNear can register the activity itself for network and
 * GPS updates; onDestroy removes those registrations.
 */
public class briteNixMetro extends Activity implements LocationListener {
	
	// UI models
	private Context context = null;
	/**
	 * Number of line_*.png icons found by preLoad. It is the item count of both line galleries and
	 * the length of each station icon array, so gallery position n means the nth line.
	 */
	static int lineCount = 0;
	/**
	 * Capacity is fixed at 32 by preLoad; entries 0 to lineCount-1 hold the line icons in sorted
	 * file-name order.
	 */
	static Drawable mLines [] = null;
	/**
	 * Per-line background for middle stations; StaAdapter indexes this array, mStaSt and mStaTm
	 * with the line position it was built for.
	 */
	static Drawable mSta [] = null;
	/**
	 * Per-line background for the first station of a line.
	 */
	static Drawable mStaSt [] = null;
	/**
	 * Per-line background for the last station of a line.
	 */
	static Drawable mStaTm [] = null;
	/**
	 * gOrig and gDest list lines; gOrigSta and gDestSta list the stations of the line selected
	 * beside them.
	 */
	private Gallery gOrig = null;
	private Gallery gDest = null;
	private Gallery gOrigSta = null;
	private Gallery gDestSta = null;
	/**
	 * Parallel arrays set by loadStation for the line currently shown on each side; a station
	 * gallery position indexes both the names and the ids.
	 */
	private String oriStaNames [];
	private String desStaNames [];
	private String oriStaIds [];
	private String desStaIds [];
	/**
	 * Filled by loadAllStations and null until then. The first index follows the order of line
	 * elements in stations.xml and the second follows station order. Each entry is the station
	 * name, a newline and the line name in full-width brackets. A non-null value doubles as the
	 * loaded flag.
	 */
	private String [][] allStations = null;
	private String [][] allStationsId = null;
	/**
	 * Coordinates parsed as floats, with the same indexing as allStations; findNear compares them
	 * with the device position.
	 */
	private float [][] allStationsLat = null;
	private float [][] allStationsLng = null;	
	/**
	 * Space-separated station ids, reloaded from the preferences before every use rather than kept
	 * in sync.
	 */
	private String fav = "";
	/**
	 * Comma-separated ids of the stations on the last route, with interchange stations prefixed by
	 * a minus sign; switchMap passes it after the '#' of the map page address.
	 */
	private String routeIds = "";
	/**
	 * Index chosen from the msgCriteriaItem list. It is part of the server request and of every
	 * cache file name, and it selects which result field showResult highlights.
	 */
	private int criteria = 0;
	/**
	 * True while the search list shows the filtered matches, so a clicked position indexes matches
	 * instead of the full list.
	 */
	private boolean isSearching = false;
	/**
	 * Set by showSearch; tells the search click listener whether to fill the origin side (true) or
	 * the destination side.
	 */
	private boolean searchOrig = false;
	
	// thread for loading route
	private Thread ulthread = null;
	/**
	 * Created in loadRoute on the main thread, so handleMessage runs there and may touch views.
	 */
	private Handler mHandler;
	/**
	 * Written by the worker thread and read by mHandler; the handler ignores the message body and
	 * uses this field instead.
	 */
	private File filename = null;
	
	// device id
	private String Device_ID;
	
	// show full route table
	private boolean tbFull = false;

	// counter for toggling between route_map_v4 and lr_route_map_v4
	private int map = 0;

	// directory
	private String filesdir = null;

	// remove location update on exit
	@Override
	public void onDestroy() {
		
		// With ulthread null, mHandler ignores any message that a still-running worker posts.
		ulthread = null;
	    super.onDestroy();
	    LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
	    // Undoes the requestLocationUpdates calls made by findNear.
	    locationManager.removeUpdates(this);
	}

	// remove thread when moved to background
	@Override
	protected void onStop() {
		
		// Same effect as in onDestroy: a route that arrives while the activity is stopped is not
		// shown.
		ulthread = null;
		super.onStop();
	}

	// intercept back button
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back works in priority order: cancel a pending route load, then close the map, then the
		// result, then the search panel. The default back action runs only when none of these
		// applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {

			if (ulthread != null) {
				// The worker thread is not interrupted. It runs on, but it checks its name before
				// posting and drops its message when the name starts with STOP.
				ulthread.setName("STOP");
				ulthread = null;
				hideResult();
			} else if (findViewById(R.id.scrMap).getVisibility() == View.VISIBLE) {
				hideMap();
			} else if (findViewById(R.id.scrRes).getVisibility() == View.VISIBLE) {
				hideResult();
			} else if (findViewById(R.id.searchView).getVisibility() == View.VISIBLE) {
				hideSearch();
			} else {
				return super.onKeyDown(keyCode, event);
			}

			// Consumes the key so the activity stays open.
			return true;

		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Read from string resources in preLoad and used to build file paths, the server request and
	 * the bundle for smapview.
	 */
	static String city;
	static String surl;
	static String lang;
	static String currency;
	
	/**
	 * Loads the per-city settings and icons. It runs from onCreate after setContentView and after
	 * context is set, because its error dialog uses context.
	 */
	protected void preLoad() {
		
		city = getString(R.string.city);
		surl = getString(R.string.surl);
		lang = getString(R.string.lang);
		currency = getString(R.string.currency);
		// Icons are read from the internal files dir, not from filesdir; the same holds for
		// stations.xml and the map pages.
		File filedir = new File(getFilesDir() + "/" + city + "/images/");
		mLines = new Drawable [32];
		lineCount = 0;
		// Reset so that the allocation checks below start fresh on every call.
		mSta = null;
		mStaSt = null;
		mStaTm = null;
		if(filedir.isDirectory()) {
			String[] files = filedir.list();
			// Sorted name order is the only link between icons: the nth line_ file becomes gallery
			// position n, and the nth file of each station_ kind becomes that line's station icon.
			Arrays.sort(files);
			for(int f=0;f<files.length;f++) {
				String fname = files[f];
				// The first pass counts lines so that the station arrays below can be sized
				// lineCount; more than 32 line_ files would exceed mLines.
				if(fname.startsWith("line_") && fname.endsWith(".png")) {
					mLines[lineCount] = Drawable.createFromPath(filedir + "/" + files[f]);
					lineCount ++;
				}
			}
			// One counter is shared by the three station kinds and reset only when the array for a
			// kind is first allocated. Each kind's files must therefore be contiguous in sorted
			// order and number at most lineCount.
			int i = 0;
			for(int f=0;f<files.length;f++) {
				String fname = files[f];
				if(!fname.startsWith("line_") || !fname.endsWith(".png")) {
					// The station_s_ and station_t_ prefixes are tested before plain station_,
					// since those names also start with station_. Example: station_s_x.png would
					// otherwise land in mSta.
					if(fname.startsWith("station_s_") && fname.endsWith(".png")) {
						if(mStaSt == null) {
							mStaSt = new Drawable [lineCount];
							i = 0;
						}
						mStaSt[i] = Drawable.createFromPath(filedir + "/" + fname);
						i++;
					} else if(fname.startsWith("station_t_") && fname.endsWith(".png")) {
						if(mStaTm == null) {
							mStaTm = new Drawable [lineCount];
							i = 0;
						}
						mStaTm[i] = Drawable.createFromPath(filedir + "/" + fname);
						i++;
					} else if(fname.startsWith("station_") && fname.endsWith(".png")) {
						if(mSta == null) {
							mSta = new Drawable [lineCount];
							i = 0;
						}
						mSta[i] = Drawable.createFromPath(filedir + "/" + fname);
						i++;
					}
				}
			}
		}
		// Without any line icon the screen cannot work. The dialog asks for an update and closes
		// the activity when dismissed, while onCreate carries on in the meantime.
		if (lineCount == 0) {
			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setMessage(getString(R.string.errPlsUpdate));
			alertDialog.setButton(getString(R.string.msgOkay), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alertDialog.show();
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        // Set before preLoad, whose dialog is built on context.
        context = this;

        // filesdir is the briteNix folder on external storage when that storage is mounted, and
        // the internal files dir otherwise; it locates the route zip and is passed to smapview.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	filesdir = getFilesDir().getAbsolutePath();
        } else {
        	filesdir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/briteNix/").getAbsolutePath();
        }

        preLoad();
        
        // Sent as the did parameter of each route request and in the smapview bundle.
        Device_ID = Secure.getString(this.getContentResolver(),
                Secure.ANDROID_ID);
    	Log.e("briteNix", "Welcome, " + Device_ID);
        
        /**** Control UI ****/

        gOrigSta = (Gallery) findViewById(R.id.oriSta); 
        gDestSta = (Gallery) findViewById(R.id.desSta); 
        
        // Original Line
        ImageAdapter iconsImage = new ImageAdapter(this);
        // Both line galleries share one ImageAdapter, whose count is lineCount.
        gOrig = (Gallery) findViewById(R.id.oriLine);
        gOrig.setAdapter(iconsImage);
        gOrig.setLongClickable(false);
        gOrig.setCallbackDuringFling(false);
        gOrigSta.setBackgroundResource(R.drawable.station);
        gOrig.setOnItemSelectedListener(new OnItemSelectedListener() {
        	
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
            	// StaAdapter.pos holds the line the station gallery was built for. When it already
            	// matches, the listener returns, so a station chosen by selectStation is not reset
            	// to the first one.
            	if (gOrigSta.getAdapter() != null && ((StaAdapter) gOrigSta.getAdapter()).pos == position) return;
            	// The selected position equals position here. loadStation must run before the
            	// adapter is built because it replaces oriStaNames.
            	loadStation(gOrig.getSelectedItemPosition(), 0);
                // position is passed as the line index that picks the station background icons.
                StaAdapter adapter = new StaAdapter(context, oriStaNames, position);
                gOrigSta.setAdapter(adapter);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
        
        // Destination Line
        gDest = (Gallery) findViewById(R.id.desLine);
        gDest.setAdapter(iconsImage);
        gDest.setLongClickable(false);
        gDest.setCallbackDuringFling(false);
        gDestSta.setBackgroundResource(R.drawable.station);
        gDest.setOnItemSelectedListener(new OnItemSelectedListener() {
        	
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
            	// Same guard and call order as on the origin side, using desStaNames.
            	if (gDestSta.getAdapter() != null && ((StaAdapter) gDestSta.getAdapter()).pos == position) return;
            	loadStation(gDest.getSelectedItemPosition(), 1);
                StaAdapter adapter = new StaAdapter(context, desStaNames, position);
                gDestSta.setAdapter(adapter);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
        
        // Buttons
        
        // Go
        Button setBt = (Button)findViewById(R.id.btFind);
        setBt.setOnClickListener(new OnClickListener() {  
    		@Override  
    		public void onClick(View arg0) {  
    			btFindPressed();
    		}  
    	});
        
        // SW Map View
        setBt = (Button)findViewById(R.id.btSWMap);
        setBt.setOnClickListener(new OnClickListener() {  
    		@Override  
    		public void onClick(View arg0) {  
    			// Toggles between the two map pages through the map counter; passing true allows
    			// the second page to be chosen.
    			switchMap(true, false);
    		}  
    	});
        
        // Route Map View
        setBt = (Button)findViewById(R.id.btRouteMap);
        setBt.setOnClickListener(new OnClickListener() {  
    		@Override  
    		public void onClick(View arg0) {  
    			showMap();
    		}  
    	});
        
        // Station Map View - Origin
        setBt = (Button)findViewById(R.id.btSMap);
        setBt.setOnClickListener(new OnClickListener() {  
    		@Override  
    		public void onClick(View arg0) {  
    			// The origin button and the origin name text both open the station map for the
    			// selected origin.
    			showSMapView(true);
    		}  
    	});
        setBt = (Button)findViewById(R.id.oriText);
        setBt.setOnClickListener(new OnClickListener() {  
    		@Override  
    		public void onClick(View arg0) {  
    			showSMapView(true);
    		}  
    	});
        
        // Station Map View - Destination
        setBt = (Button)findViewById(R.id.btSMapDes);
        setBt.setOnClickListener(new OnClickListener() {  
    		@Override  
    		public void onClick(View arg0) {  
    			showSMapView(false);
    		}  
    	});
        setBt = (Button)findViewById(R.id.desText);
        setBt.setOnClickListener(new OnClickListener() {  
    		@Override  
    		public void onClick(View arg0) {  
    			showSMapView(false);
    		}  
    	});
        
        // Nearest Station - Origin
        setBt = (Button)findViewById(R.id.btNear);
        setBt.setOnClickListener(new OnClickListener() {  
    		@Override  
    		public void onClick(View arg0) {  
    			findNear(true);
    		}  
    	});
        
        // Nearest Station - Destination
        setBt = (Button)findViewById(R.id.btNearDes);
        setBt.setOnClickListener(new OnClickListener() {  
    		@Override  
    		public void onClick(View arg0) {  
    			findNear(false);
    		}  
    	});

        // Fav - Origin
        setBt = (Button)findViewById(R.id.btFav);
        setBt.setOnClickListener(new OnClickListener() {  
    		@Override  
    		public void onClick(View arg0) {  
    			selectFav(true);
    		}  
    	});
        // A long press toggles the station in favourites; returning true consumes the press.
        setBt.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
    			add2Fav(true);
				return true;
			}
		});
        
        // Fav - Destination
        setBt = (Button)findViewById(R.id.btFavDes);
        setBt.setOnClickListener(new OnClickListener() {  
    		@Override  
    		public void onClick(View arg0) {  
    			selectFav(false);
    		}  
    	});
        setBt.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
    			add2Fav(false);
				return true;
			}
		});
        
        // Swap
        setBt = (Button)findViewById(R.id.btSwap);
        setBt.setOnClickListener(new OnClickListener() {  
    		@Override  
    		public void onClick(View arg0) {  
            	// The origin line and station are saved before the origin side is overwritten with
            	// the destination, and are then applied to the destination side.
            	int oriLine = gOrig.getSelectedItemPosition();
            	int oriSta = gOrigSta.getSelectedItemPosition();
        		selectStation(true, gDest.getSelectedItemPosition(), gDestSta.getSelectedItemPosition());
        		selectStation(false, oriLine, oriSta);
    		}  
    	});
        
        // Change Criteria
        setBt = (Button)findViewById(R.id.btCriteria);
        setBt.setOnClickListener(new OnClickListener() {  
    		@Override  
    		public void onClick(View arg0) {  
    			AlertDialog.Builder alert = new AlertDialog.Builder(context);
    	        alert.setTitle(getString(R.string.msgCriteria));
    	        String [] criterias = context.getResources().getStringArray(R.array.msgCriteriaItem);
    	        alert.setItems(criterias, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// which is the index in msgCriteriaItem. Cases 0 to 3 swap the button
						// icon; any other index keeps the previous icon but still changes
						// criteria.
						criteria = which;
						switch (criteria) {
						case 0:
							findViewById(R.id.btCriteria).setBackgroundResource(R.drawable.c0);
							break;
						case 1:
							findViewById(R.id.btCriteria).setBackgroundResource(R.drawable.c1);
							break;
						case 2:
							findViewById(R.id.btCriteria).setBackgroundResource(R.drawable.c2);
							break;
						case 3:
							findViewById(R.id.btCriteria).setBackgroundResource(R.drawable.c3);
							break;
						}
					}
				});
                alert.setNeutralButton(getString(R.string.msgCancel), null);
                alert.show();
    		}  
    	});
        
        // Set default destination to the second line
        if (lineCount > 1) {
        	// Defaults the destination to the second line without animation, so origin and
        	// destination differ from the start.
        	gDest.setSelection(1, false);
        }
        
        // First Last
        setBt = (Button)findViewById(R.id.btFirstLast);
        setBt.setOnClickListener(new OnClickListener() {  
    		@Override  
    		public void onClick(View arg0) {  
    	    	AlertDialog alertDialog = new AlertDialog.Builder(context).create();
    	    	alertDialog.setTitle(getString(R.string.msgFirstLastTitle));
    	    	alertDialog.setMessage(getString(R.string.msgFirstLast));
    	    	alertDialog.setButton(getString(R.string.msgOkay), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {}
    	    	});
    	    	alertDialog.show();
    		}  
    	});
        
        // Search - Origin
        setBt = (Button)findViewById(R.id.oriSearch);
        setBt.setOnClickListener(new OnClickListener() {  
    		@Override  
    		public void onClick(View arg0) {  
    			showSearch(true);
    		}  
    	});
        
        // Search - Destination
        setBt = (Button)findViewById(R.id.desSearch);
        setBt.setOnClickListener(new OnClickListener() {  
    		@Override  
    		public void onClick(View arg0) {  
    			showSearch(false);
    		}  
    	});
        
        // Search Return
        setBt = (Button)findViewById(R.id.btSReturn);
        setBt.setOnClickListener(new OnClickListener() {  
    		@Override  
    		public void onClick(View arg0) {  
    			hideSearch();
    		}  
    	});
        
        // Progress bar
        ProgressBar pb = (ProgressBar) findViewById(R.id.pbLoading);
        pb.setOnClickListener(new OnClickListener() {  
    		@Override  
    		public void onClick(View arg0) {  
    			// Tapping the spinner cancels the pending load the same way the back key does.
    			if (ulthread != null) ulthread.setName("STOP");
    			ulthread = null;
    			hideResult();
    		}
    	});
        
        // AdMob
     	AdView adView = new AdView(this, AdSize.BANNER, getResources().getString(R.string.adsID));
        LinearLayout layout = (LinearLayout)findViewById(R.id.ads);
        layout.addView(adView);
        adView.loadAd(new AdRequest());
        
    }
    
    /**
     * Starts a route search for the current selections; equal station ids on both sides give an
     * error message instead.
     */
    private void btFindPressed() {
		
		if(oriStaIds[gOrigSta.getSelectedItemPosition()]
				.equals(desStaIds[gDestSta.getSelectedItemPosition()])) {
	    	AlertDialog alertDialog = new AlertDialog.Builder(context).create();
	    	alertDialog.setMessage(getString(R.string.errSameSta));
	    	alertDialog.setButton(getString(R.string.msgOkay), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
	    	});
	    	alertDialog.show();
		} else {
	        // Find stays disabled until hideResult runs, so a second request cannot start while
	        // one is pending.
	        findViewById(R.id.pbLoading).setVisibility(View.VISIBLE);
	        findViewById(R.id.btFind).setEnabled(false);
	        // loadRoute can show a cached result before it returns; the header texts below are set
	        // afterwards in either case.
	        loadRoute(oriStaIds[gOrigSta.getSelectedItemPosition()], 
					  desStaIds[gDestSta.getSelectedItemPosition()]);
	        
	        TextView tv = (TextView) findViewById(R.id.oriText);
	        tv.setText(oriStaNames[gOrigSta.getSelectedItemPosition()]);

	        tv = (TextView) findViewById(R.id.desText);
	        tv.setText(desStaNames[gDestSta.getSelectedItemPosition()]);
	        
		}
    }
    
    // select a station on a line: the station gallery gets that line's stations before the station is selected
    protected void selectStation(boolean od, int line, int sta) {
    	(od ? gOrig : gDest).setSelection(line, false);
    	// If the line gallery later reports the new selection, its listener finds the adapter's
    	// pos already equal to line and leaves the station selection in place.
    	loadStation(line, od ? 0 : 1);
    	(od ? gOrigSta : gDestSta).setAdapter(new StaAdapter(context, od ? oriStaNames : desStaNames, line));
    	(od ? gOrigSta : gDestSta).setSelection(sta, false);
    }

    // load station from stations.xml
    protected void loadStation (int lineid, int od) {
    	// The file is parsed on every call, and only the line element at index lineid is read.
    	try {
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = docBuilder.parse(new File(getFilesDir() + "/" + city + "/assets/stations.xml"));
			final Element root = document.getDocumentElement();
            NodeList lineList = root.getElementsByTagName("line");
            Node line = lineList.item(lineid);
            NodeList StaList = line.getChildNodes();
            // The first two child nodes of a line are taken as non-stations and each later child
            // as one station. Example: 2 leading children and 5 stations give 7 children and
            // arrays of 5 slots, and the station at child 2 lands at index 0.
            String[] staNames = new String[StaList.getLength() - 2];
            String[] staIds = new String[StaList.getLength() - 2];
            for (int j = 2; j < StaList.getLength(); j++) {
            	if(StaList.item(j).getNodeName().equals("station")) {
            		NodeList sta = StaList.item(j).getChildNodes();
            		// The first child of a station holds its id and the second holds its name.
            		staIds[j - 2] = sta.item(0).getChildNodes().item(0).getNodeValue();
            		staNames[j - 2] = sta.item(1).getChildNodes().item(0).getNodeValue();
            	}
            }
            // od 0 fills the origin arrays; any other value fills the destination arrays.
            if (od == 0) {
            	oriStaNames = staNames;
            	oriStaIds = staIds;
	        } else {
	        	desStaNames = staNames;
	        	desStaIds = staIds;
	        }
		} catch (SAXException e) {
			// On a parse or read failure the arrays keep the previous line's data.
			e.printStackTrace();
			Log.e("E",e.getMessage());
		} catch (IOException e) {
			Log.e("E",e.getMessage());
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

    }
    
    // Load route.xml return by server
    protected void loadRoute(final String ori, final String des){
    	    	    	
    	// The worker downloads the route. It is created here but started only after mHandler
    	// exists.
    	ulthread = new Thread(new Runnable() {
            
			@Override  
            public void run()
            {	
				Message msg = new Message();  
				try {
					// Same name as tmpfile below, so a downloaded route is found as a cache file
					// on the next identical request. Example: ori 12, des 34 and criteria 1 give
					// sta_12_34_1.xml.
					filename = new File(getCacheDir() + "/tmp/sta_" + ori + "_" + des + "_" + criteria + ".xml");
	                // Plain GET with city, origin, destination, language, device id and criteria
	                // in the query.
	                URL url = new URL("http://" + briteNixMetro.surl + "/api/?city=" + briteNixMetro.city + "&ori=" + ori + "&des=" +
	                		des + "&lang=" + briteNixMetro.lang + "&did=" + Device_ID + "&c=" + criteria);
	                HttpURLConnection conn = (HttpURLConnection)url.openConnection();       
	                conn.setDoInput(true);   
	                conn.setDoOutput(false);   
	                conn.setUseCaches(false);   
	                conn.setRequestMethod("GET");   
	                // Connecting and reading may each take up to 60 seconds before an IOException
	                // ends the attempt.
	                conn.setConnectTimeout(60000);  
	                conn.setReadTimeout(60000); 
	                conn.connect(); 
	                InputStream is = conn.getInputStream();   
	                byte[] bs = new byte[1024];   
	                // Any older file of the same name is removed before the response is written.
	                if (filename.exists()) filename.delete();
	                OutputStream os = new FileOutputStream(filename);   
	                for (int len; (len = is.read(bs)) != -1;) {  
	                	os.write(bs, 0, len); 
	                }  
	                os.close();   
	                conn.disconnect();
	                // The path is put in the message, although the handler reads the filename
	                // field.
	                msg.obj = filename.getAbsolutePath();   
	            } catch (MalformedURLException e) {   
	            	// On failure, an existing file of that name is offered instead; otherwise the
	            	// marker "<error>" is set.
	            	if (filename.exists()) {
	            		msg.obj = filename.getAbsolutePath();
	            	} else {
	            		msg.obj = "<error>";
	            	}
	            } catch (IOException e) {   
	            	if (filename.exists()) {
	            		msg.obj = filename.getAbsolutePath();
	            	} else {
	            		msg.obj = "<error>";
	            	}
	            }
				// The name is set to STOP by the back key or the spinner tap, so the result of a
				// cancelled request is dropped.
				if (!Thread.currentThread().getName().startsWith("STOP"))
					mHandler.sendMessage(msg); 
            }
        });  
  
        // handleMessage runs on the main thread. The ulthread check drops results that arrive
        // after a cancel, onStop or onDestroy, and clearing ulthread afterwards marks the load as
        // finished.
        mHandler = new Handler(){ 
        	
            @Override  
            public void handleMessage(Message msg) {  
            	if (ulthread != null) {
            		// A missing file here reaches loadRouteXml's IOException branch, which reports
            		// no connection.
            		loadRouteXml(filename.getAbsolutePath());
            		ulthread = null;
            	}
            }
        };
        
    	// The worker starts even when the cache below answers at once, so its download renders the
    	// route a second time unless it is cancelled.
    	ulthread.start();
        
    	// try if it's cached
    	File filedir = new File(getCacheDir() + "/tmp/");
    	// Creates the tmp folder, which the worker also writes into.
    	filedir.mkdirs();
    	File tmpfile = new File(filedir.getAbsolutePath() + "/sta_" + ori + "_" + des + "_" + criteria + ".xml");
    	if (tmpfile.exists()) {
    		loadRouteXml(tmpfile.getAbsolutePath());
    	}
    	else {
    		
        	// try cache route
			try {
	    		InputStream stream = null;			
	    		// The zip lies under filesdir, with one file per city and language.
	    		ZipFile mainf = new ZipFile(new File(filesdir + "/" + city + "/", city + "_" + lang + ".zip"), ZipFile.OPEN_READ);
		    	boolean isEqual = false;
		    	// For criteria above 0, a criteria-specific entry is tried first; for 0, only the
		    	// default entry below is read.
		    	if (criteria > 0) {
					ZipEntry ze = new ZipEntry("assets/data/sta_" + ori + "_" + criteria + ".xml");
					stream = mainf.getInputStream(ze);
					if(stream != null){
						BufferedReader bf = new BufferedReader(new InputStreamReader(stream));
						String str;
						while ((str = bf.readLine()) != null) {
							// An entry is read as line pairs: a line equal to des arms isEqual,
							// and the next line is the route XML. In the criteria entry, a
							// following line shorter than 10 characters means no route, so the
							// loop breaks and the default entry is tried. Example: with des 34,
							// the line "34" arms the flag; a 500-character next line is written to
							// tmpfile and shown, while a 3-character one falls through.
							if (str.length() < 10 && isEqual) break;
							if (isEqual) {
								// The single matched line becomes the whole cache file, which is
								// then loaded, ending loadRoute.
								BufferedWriter bfw = new BufferedWriter(new FileWriter(tmpfile));
								bfw.write(str);
								bfw.close();
		    		    		mainf.close();
		    		    		loadRouteXml(tmpfile.getAbsolutePath());
		    		    		return;		
							}
							if (str.contentEquals(des)) isEqual = true;
						}
						bf.close();
						stream.close();
		    		}
		    		// not found for this criteria, fall back to the default route data
		    		isEqual = false;
		    	}
	    		// Default entry; unlike the criteria entry, whatever line follows a match is used.
	    		ZipEntry ze = new ZipEntry("assets/data/sta_" + ori + ".xml");
	    		stream = mainf.getInputStream(ze);
	    		if(stream != null){
	    			BufferedReader bf = new BufferedReader(new InputStreamReader(stream));
	  	    		String str;
	  	    		while ((str = bf.readLine()) != null) {
	  	    			if (isEqual) {
	  	    				BufferedWriter bfw = new BufferedWriter(new FileWriter(tmpfile));
	  	    				bfw.write(str);
	  	    				bfw.close();	    	    		    		
	  	    		    	mainf.close();
	  	    		    	loadRouteXml(tmpfile.getAbsolutePath());	    	    		    		
	  	    		    	return;		    	    		
	  	    			}
	  	    			if (str.contentEquals(des)) isEqual = true;
	  	    		}
	  	    		bf.close();
	  	    		stream.close();
	    		}
	    		// If neither entry matches, nothing is shown here and the worker's message decides
	    		// the result.
	    		mainf.close();
			} catch (IOException e) {
				// An unreadable zip is skipped in the same way.
				e.printStackTrace();
			}		  	
    	}    	      
    }
    
    /**
     * Renders the summary and fare parts of a route file and then hands over to loadRouteStation;
     * a file whose summary has no total element counts as no route.
     */
    protected void loadRouteXml(String filename) {
    	try {
    		boolean valid = false;
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = docBuilder.parse(new File(filename));
			Element root = document.getDocumentElement();
            NodeList summaryList = root.getElementsByTagName("summary");
            if(summaryList.getLength() > 0) {
	            for (int j = 0; j < summaryList.item(0).getChildNodes().getLength(); j++) {
	            	String nodeName = summaryList.item(0).getChildNodes().item(j).getNodeName();
	            	Node chl = summaryList.item(0).getChildNodes().item(j).getFirstChild();
	            	// Children are handled in document order. interchange and ltrain append to
	            	// text that total and ftrain set first. Example: total 25 followed by
	            	// interchange 1 gives the prefix, 25, the suffix, then the interchange prefix,
	            	// 1 and its suffix on one line.
	            	if(nodeName.equals("total")) {
	            		// Summary
	            		valid = true;
	            		TextView tv = (TextView) findViewById(R.id.txSummary);
	            		tv.setText(getString(R.string.msgSummaryPfx) + " " + chl.getNodeValue() + " " + getString(R.string.msgSummarySfx));
	            	} else if(nodeName.equals("interchange")) {
	            		TextView tv = (TextView) findViewById(R.id.txSummary);
	            		// A value of "0" shows the no-interchange text instead of a count.
	            		if(chl.getNodeValue().equals("0")) {
	            			tv.setText(tv.getText() + " " + getString(R.string.msgNoInterchange));
	            		} else {
	            			tv.setText(tv.getText() + " " + getString(R.string.msgInterchangePfx) + " " + 
	            					chl.getNodeValue() + " " + getString(R.string.msgInterchangeSfx));
	            		}
	            	} else if(nodeName.equals("mintime")) {
	            		TextView tv = (TextView) findViewById(R.id.txTime);
	            		tv.setText(chl.getNodeValue());
	            	} else if(nodeName.equals("ftrain")) {
	            		TextView tv = (TextView) findViewById(R.id.txFirstLast);
	            		tv.setText(chl.getNodeValue());
	            	} else if(nodeName.equals("ltrain")) {
	            		TextView tv = (TextView) findViewById(R.id.txFirstLast);
	            		tv.setText(tv.getText() + " / " + chl.getNodeValue());
	            	}
	            }

            }
            NodeList fareList = root.getElementsByTagName("fare");
    		// Both fare views are cleared first because most fare entries append to them.
    		TextView tv = (TextView) findViewById(R.id.txFare);
    		tv.setText("");
    		tv = (TextView) findViewById(R.id.txFareSJT);
    		tv.setText("");
            if(fareList.getLength() > 0) {
	            for (int j = 0; j < fareList.item(0).getChildNodes().getLength(); j++) {
	            	String nodeName = fareList.item(0).getChildNodes().item(j).getNodeName();
	            	Node chl = fareList.item(0).getChildNodes().item(j).getFirstChild();
	            	
	            	// adultsjt and concesjt fill txFare, with adultsjt replacing the text, so it
	            	// must come before concesjt; student, adult and conce append to txFareSJT.
	            	if(nodeName.equals("adultsjt")) {
	            		tv = (TextView) findViewById(R.id.txFare);
	            		tv.setText(getString(R.string.msgAdult) + " " + currency + chl.getNodeValue());
	            	} else if(nodeName.equals("student")) {
	            		tv = (TextView) findViewById(R.id.txFareSJT);
	            		tv.setText(tv.getText() + " " + getString(R.string.msgStudent) + " " + currency + chl.getNodeValue());	            		
	            	} else if(nodeName.equals("adult")) {
	            		tv = (TextView) findViewById(R.id.txFareSJT);
	            		tv.setText(tv.getText() + " " + getString(R.string.msgAdult) + " " + currency + chl.getNodeValue());	            		
	            	} else if(nodeName.equals("conce")) {
	            		tv = (TextView) findViewById(R.id.txFareSJT);
	            		tv.setText(tv.getText() + " " + getString(R.string.msgConce) + " " + currency + chl.getNodeValue());	            		
	            	} else if(nodeName.equals("concesjt")) {
	            		tv = (TextView) findViewById(R.id.txFare);
	            		tv.setText(tv.getText() + " " + getString(R.string.msgConce) + " " + currency + chl.getNodeValue());
	            	}
	            }
	            // With no single-journey values, txFare shows the txFareSJT text instead.
	            if (((TextView) findViewById(R.id.txFare)).getText().length() == 0)
	            	((TextView) findViewById(R.id.txFare)).setText(((TextView) findViewById(R.id.txFareSJT)).getText());
            }
	    	// valid is set only by a total element.
	    	if(!valid){
	    		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
	    		alertDialog.setMessage(getString(R.string.errNoRoute));
	    		alertDialog.setButton(getString(R.string.msgOkay), new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {}
	    		});
	    		alertDialog.show();
	    		hideResult();
	    	} else {
        		// loadRouteStation also calls showResult at its end.
        		loadRouteStation(filename);
            	showResult();
	    	}
		} catch (IOException | SAXException e) {
			// An unreadable or unparsable file, including a missing file after a failed download,
			// gives the no-connection message and returns to the selection screen.
			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setMessage(getString(R.string.errNoConnection));
			alertDialog.setButton(getString(R.string.msgOkay), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			});
			alertDialog.show();
			hideResult();
		} catch (ParserConfigurationException e) {}
    }
    
    // Load detail route from route xml
    protected void loadRouteStation (final String fname) {
    	// Rebuilds the route table from the file and recomputes routeIds; the show-all button
    	// calls this method again with the same file name to redraw.
    	try {
    		this.routeIds = "";
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = docBuilder.parse(new File(fname));
			Element root = document.getDocumentElement();
			// Multiplies dp sizes into pixels; with density 2, 44 becomes 88.
			final float dspscale = getResources().getDisplayMetrics().density;
			
            NodeList staList = root.getElementsByTagName("station");
            final TableLayout tb = (TableLayout) findViewById(R.id.tbRoute);
            tb.removeAllViews();
            
            // The button text and icon show the current tbFull before the listener flips it.
            Button b = (Button) findViewById(R.id.btSwView);
            if (!tbFull) {
            	b.setText(getString(R.string.msgShowAllSta));
            	b.setBackgroundResource(R.drawable.bt_station);
            } else {
            	b.setText(getString(R.string.msgShowExSta));
            	b.setBackgroundResource(R.drawable.bt_station_down);
            }
            // The listener is replaced on every call, so one press runs one toggle.
            b.setOnClickListener(new OnClickListener() {
        		@Override  
        		public void onClick(View arg0) {  
        			tbFull = !tbFull;
        			// In the full view, the panel moves to a top margin of 0 and slides in from
        			// 170 dp below. The short view puts it back at a 170 dp top margin. Example:
        			// density 1.5 gives an offset of 255 px.
        			if (tbFull) {
	                	LinearLayout ll = (LinearLayout) findViewById(R.id.tbView);
	            		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams (
	            				RelativeLayout.LayoutParams.FILL_PARENT,
	            				RelativeLayout.LayoutParams.FILL_PARENT);
	            		Animation animation = new TranslateAnimation(
	            				Animation.ABSOLUTE, 0,
	            				Animation.ABSOLUTE, 0, 
	            				Animation.ABSOLUTE, (int)(170 * dspscale), 
	            				Animation.ABSOLUTE, 0);
	            		animation.setDuration(300);
	            		ll.setAnimation(animation);
	            		p.setMargins(0, 0, 0, 0);
	            		ll.setLayoutParams(p);
	            		findViewById(R.id.tbRoute).setMinimumHeight((int)(300 * dspscale));
        			} else {
	                	LinearLayout ll = (LinearLayout) findViewById(R.id.tbView);
	            		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams (
	            				RelativeLayout.LayoutParams.FILL_PARENT,
	            				RelativeLayout.LayoutParams.FILL_PARENT);
	            		Animation animation = new TranslateAnimation(
	            				Animation.ABSOLUTE, 0,
	            				Animation.ABSOLUTE, 0, 
	            				Animation.ABSOLUTE, (int)(-170 * dspscale), 
	            				Animation.ABSOLUTE, 0);
	            		animation.setDuration(300);
	            		ll.setAnimation(animation);
	            		p.setMargins(0, (int)(170 * dspscale), 0, 0);
	            		ll.setLayoutParams(p);
	            		findViewById(R.id.tbRoute).setMinimumHeight(0);
        			}
        			// Redraws so that the rows match the new tbFull.
        			loadRouteStation(fname);
        		}  
        	});
            
            for (int j = 0; j < staList.getLength(); j++) {
            	String staName = "";
            	// A missing action means the train only passes the station.
            	String action = "PAS";
            	String line = "";
            	String door = "";
				String staid = "";
            	NodeList sta = staList.item(j).getChildNodes();
            	for(int k=0;k<sta.getLength();k++) {
					// Children are matched by name, so their order in the file does not matter;
					// missing ones keep the defaults above.
					if(sta.item(k).getNodeName().equals("name"))
						staName = sta.item(k).getFirstChild().getNodeValue();
					else if(sta.item(k).getNodeName().equals("action"))
						action = sta.item(k).getFirstChild().getNodeValue();
					else if(sta.item(k).getNodeName().equals("line"))
						line = sta.item(k).getFirstChild().getNodeValue();
					else if(sta.item(k).getNodeName().equals("staid"))
						staid = sta.item(k).getFirstChild().getNodeValue();
					else if(sta.item(k).getNodeName().equals("dr"))
						door = sta.item(k).getFirstChild().getNodeValue();						
            	}
				// A final copy is needed for the row's click listener, which opens the station
				// map.
				final String staidf = staid;
            	TableRow tr = new TableRow(this);
				tr.setOnClickListener(new OnClickListener() {  
            		@Override  
            		public void onClick(View arg0) {
						showSMapView(staidf);
            		}  
            	});
            	TextView tv = new TextView(this);
			    tv.setWidth((int)(28 * dspscale));
			    tv.setHeight((int)(44 * dspscale));
			    tv.setPadding(0, 0, 0, 0);
			    tv.setGravity(Gravity.CENTER_VERTICAL);
            	// Door codes L, R, B and U choose an icon; any other value leaves the cell blank.
            	if(door.equals("L")) {
				    tv.setBackgroundResource(R.drawable.dr_l_28);
            	} else if(door.equals("R")) {
				    tv.setBackgroundResource(R.drawable.dr_r_28);
            	} else if(door.equals("B")) {
				    tv.setBackgroundResource(R.drawable.dr_b_28);
            	} else if(door.equals("U")) {
				    tv.setBackgroundResource(R.drawable.dr_u_28);
            	}
            	tr.addView(tv);
            	tv = new TextView(this);
				tv.setText(staName);
			    tv.setPadding(4, 2, 0, 2);
				tv.setWidth((int)(140 * dspscale));
			    tv.setHeight((int)(44 * dspscale));
			    tv.setGravity(Gravity.CENTER_VERTICAL);
			    tv.setTextSize(17);
			    // Stations where something happens are white, and passed stations are light gray.
			    if (!action.equals("PAS")) 
			    	tv.setTextColor(Color.WHITE);
			    else
			    	tv.setTextColor(Color.LTGRAY);
            	tr.addView(tv);
            	tv = new TextView(this);
			    tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			    tv.setPadding(0, 2, 20, 2);			    
            	// Every station adds its id to routeIds, and interchanges (EXC) add it with a
            	// minus sign. Example: TAK at 1, PAS at 2, EXC at 3 and ARR at 4 give ",1,2,-3,4",
            	// which is trimmed below to "1,2,-3,4".
            	if (!action.equals("PAS")) {
	            	if(action.equals("TAK")) {
					    tv.setText(getString(R.string.msgTake) + " " + line);
					    this.routeIds += "," + staid;
	            	} else if(action.equals("EXC")) {
					    tv.setText(getString(R.string.msgTransfer) + " " + line);
					    this.routeIds += ",-" + staid;
	            	} else if(action.equals("ARR")) {
					    tv.setText(getString(R.string.msgDestination));
					    this.routeIds += "," + staid;
	            	}
				    tv.setTextColor(Color.WHITE);
            	} else {
			    	tv.setTextColor(Color.LTGRAY);
			    	this.routeIds += "," + staid;
            	}
			    tv.setWidth((int)(152 * dspscale));
			    tv.setHeight((int)(44 * dspscale));
			    tv.setTextSize(16);
            	tr.addView(tv);
        		// Rows for passed stations are built but added only in the full view.
        		if (!action.equals("PAS") || tbFull)	tb.addView(tr);
            }
            // Drops the leading comma. An empty route leaves routeIds empty, which makes switchMap
            // use the selected ids.
            if(this.routeIds.length() > 1) this.routeIds = this.routeIds.substring(1);
            Log.e("RID", this.routeIds);
			showResult();
		} catch (IOException e) {} 
		catch (SAXException e) {} 
		catch (ParserConfigurationException e) {}
    }
    
    // show route.xml if is found
    protected void showResult() {    	
    	// Highlights in yellow the field that matches the criteria: time for 0, summary for 1, and
    	// first and last trains for 2 and 3.
    	switch (criteria) {
    	case 0:
    		((TextView)findViewById(R.id.txTime)).setTextColor(Color.YELLOW);
    		((TextView)findViewById(R.id.txSummary)).setTextColor(Color.WHITE);
    		((TextView)findViewById(R.id.txFirstLast)).setTextColor(Color.WHITE);
    		break;
    	case 1:
    		((TextView)findViewById(R.id.txTime)).setTextColor(Color.WHITE);
    		((TextView)findViewById(R.id.txSummary)).setTextColor(Color.YELLOW);
    		((TextView)findViewById(R.id.txFirstLast)).setTextColor(Color.WHITE);
    		break;
    	case 2:
    	case 3:
    		((TextView)findViewById(R.id.txTime)).setTextColor(Color.WHITE);
    		((TextView)findViewById(R.id.txSummary)).setTextColor(Color.WHITE);
    		((TextView)findViewById(R.id.txFirstLast)).setTextColor(Color.YELLOW);
    		break;
    	}
		// The selection panel is made invisible rather than gone, so its space stays laid out
		// under the result.
		findViewById(R.id.scrSel).setVisibility(View.INVISIBLE);
		findViewById(R.id.scrRes).setVisibility(View.VISIBLE);
		// Closing the map also unloads its page.
		hideMap();
    }
    
    // hide route.xml result
    protected void hideResult() {
    	// Undoes what btFindPressed set: Find is enabled again and the spinner is hidden.
    	findViewById(R.id.btFind).setEnabled(true);
		findViewById(R.id.scrRes).setVisibility(View.GONE);
		findViewById(R.id.scrSel).setVisibility(View.VISIBLE);
		findViewById(R.id.pbLoading).setVisibility(View.GONE);
		hideMap();
    }

    // show map view
    protected void showMap() {
		// Opens the map page in a WebView whose scripts talk back by navigating to addresses that
		// carry a command and a station id.
		WebView iv = (WebView) findViewById(R.id.routeMap);
		iv.getSettings().setJavaScriptEnabled(true);
		iv.getSettings().setUseWideViewPort(true);
		// The link handler below looks ids up in the all-station tables, so those tables are
		// loaded first.
		loadAllStations();
		iv.getSettings().setBuiltInZoomControls(true);
		iv.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// For each command marker, the rest of the address after the marker is the station
				// id, matched case-insensitively. Example: an address ending in "selectOri-12"
				// selects station 12 on the origin side.
				String fstr = "selectOri-";
				if (url.contains(fstr)) {
					String staid = url.substring(url.indexOf(fstr) + fstr.length(), url.length());
					for (int i = 0; i < allStationsId.length; i++)
						for (int j = 0; j < allStationsId[i].length; j++)
							if (allStationsId[i][j].equalsIgnoreCase(staid)) {
								selectStation(true, i, j);
								return true;
							}
					// An unknown id still returns true, so the WebView does not try to load the
					// address.
					return true;
				}
				fstr = "selectDes-";
				if (url.contains(fstr)) {
					String staid = url.substring(url.indexOf(fstr) + fstr.length(), url.length());
					for (int i = 0; i < allStationsId.length; i++)
						for (int j = 0; j < allStationsId[i].length; j++)
							if (allStationsId[i][j].equalsIgnoreCase(staid)) {
								selectStation(false, i, j);
								return true;
							}
					return true;
				}	
				// Markers are tested in this order, so GO is only considered when neither select
				// marker is in the address.
				fstr = "GO";
				if (url.contains(fstr)) {
				   hideMap();
				   btFindPressed();
				   return true;
				}
				fstr = "switchFav-";
				if (url.contains(fstr)) {
					String staid = url.substring(url.indexOf(fstr) + fstr.length(), url.length());
					for (int i = 0; i < allStationsId.length; i++)
						for (int j = 0; j < allStationsId[i].length; j++)
							if (allStationsId[i][j].equalsIgnoreCase(staid)) {
								// The favourite dialog title is the name part before the newline.
								switchFav (allStationsId[i][j], allStations[i][j].split("\n")[0]);
								return true;
							}
					return true;
				}
				fstr = "stationInfo-";
				if (url.contains(fstr)) {
					String staid = url.substring(url.indexOf(fstr) + fstr.length(), url.length());
					for (int i = 0; i < allStationsId.length; i++)
						for (int j = 0; j < allStationsId[i].length; j++)
							if (allStationsId[i][j].equalsIgnoreCase(staid)) {
								showSMapView(staid);
								return true;
							}
					return true;
				}
				// Any other address loads normally.
				return false;
			}
		});
		// The switch button appears only when the second map page exists, and switchMap may choose
		// that page only then.
		File f = new File (getFilesDir() + "/" + city + "/assets/lr_route_map_v4.htm");
		if (f.exists())
			findViewById(R.id.btSWMap).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.btSWMap).setVisibility(View.GONE);
		// Resetting the counter makes the first page the route map, and switchMap then raises map
		// to 1. Example: opening gives map 1; a switch picks the second page and gives 2; another
		// switch picks the first page again.
		map = 0;
		switchMap(f.exists(), false);
		// Set after switchMap, so it overrides the scale of 50 set there.
		iv.setInitialScale(33);
		findViewById(R.id.scrMap).setVisibility(View.VISIBLE);
		findViewById(R.id.btRouteMap).setVisibility(View.GONE);
    }
    
    // switch map
    protected void switchMap(boolean sw, boolean reload) {
		WebView iv = (WebView) findViewById(R.id.routeMap);
		File f;
		
		// sw false forces the first page, whatever the counter says.
		if (map % 2 == 0 || !sw) {
			f = new File (getFilesDir() + "/" + city + "/assets/route_map_v4.htm");
		} else {
			f = new File (getFilesDir() + "/" + city + "/assets/lr_route_map_v4.htm");
		}
		map ++;
		
		// With no route yet, or on reload, the map shows just the selected origin and destination
		// ids.
		if (routeIds.length() == 0 || reload)
			routeIds = oriStaIds[gOrigSta.getSelectedItemPosition()] + "," + 
				desStaIds[gDestSta.getSelectedItemPosition()];
		
		// The ids go after '#', where the page's scripts can read them.
		iv.loadUrl("file://" + f.getAbsolutePath() + "#" + routeIds);
		
		if (reload) iv.reload();
		iv.setInitialScale(50);    	
    }
    
    // hide map view
    protected void hideMap() {
		WebView iv = (WebView) findViewById(R.id.routeMap);
		// Loading a blank page unloads the map page.
		iv.loadUrl("about:blank");
		findViewById(R.id.scrMap).setVisibility(View.GONE);
		findViewById(R.id.btRouteMap).setVisibility(View.VISIBLE);
    }

	@Override
	public void onLocationChanged(Location location) {
		// Only shows a toast; the new fix is used the next time findNear runs.
		Toast.makeText(this, getString(R.string.msgGPSUpdated), Toast.LENGTH_SHORT).show();		
	}

	@Override
	public void onProviderDisabled(String arg0) {}

	@Override
	public void onProviderEnabled(String arg0) {}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {}
    
	// find nearest station
    protected void findNear(boolean od) {
    	
    	// The coordinate tables must be filled before distances can be compared.
    	loadAllStations();
    	LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    	// The network provider is tried first, and updates are requested from it in every case so
    	// that a fix exists later.
    	Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 50, this);
    	if (lastKnownLocation == null) {
    		// GPS is registered and read only when the network provider has no fix.
    		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 50, this);
	    	lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    	}
    	if (lastKnownLocation != null) {
	    	float lat = (float) lastKnownLocation.getLatitude();
	    	float lng = (float) lastKnownLocation.getLongitude();
	    	// Nearest means the smallest sum of squared latitude and longitude differences in
	    	// degrees, with no projection. Example: differences of 0.01 and 0.02 give 0.0001 +
	    	// 0.0004 = 0.0005.
	    	double mindist = 99999;
	    	int mini = 0, minj = 0;
	    	for (int i = 0; i < allStationsLat.length; i++)
	    		for (int j = 0; j < allStationsLat[i].length; j++) {
	    			double dist = (allStationsLat[i][j] - lat) * (allStationsLat[i][j] - lat) +
	    						  (allStationsLng[i][j] - lng) * (allStationsLng[i][j] - lng);
	    			if (dist < mindist) {
	    				mindist = dist;
	    				mini = i;
	    				minj = j;
	    				Log.e("", "" + dist);
	    			}
	    		}
	    	// When no station beats the start value, mini and minj stay 0 and the first station of
	    	// the first line is chosen.
	    	selectStation(od, mini, minj);
    	} else {
    		// With no fix at all, the user is told to enable GPS if it is off; if GPS is on, a
    		// toast says a fix is coming and the user can press again later.
    		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
	    	{
	    		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
	    		alertDialog.setTitle(getString(R.string.errNoGPSTitle));
	    		alertDialog.setMessage(getString(R.string.errNoGPS));
	    		alertDialog.setButton(getString(R.string.msgOkay), new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {}
	    		});
	    		alertDialog.show();
	    	} else {
	    		Toast.makeText(this, getString(R.string.msgGPSUpdating), Toast.LENGTH_SHORT).show();
	    	}
    	}
    }
    
    // Load all stations
    protected int loadAllStations () {
    	// Returns -1 when the tables already exist, and otherwise the number of stations parsed,
    	// which is 0 after a parse failure; showSearch needs this count to size its list.
    	int c = 0;
    	if (allStations != null) return -1;
    	try {
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = docBuilder.parse(new File(getFilesDir() + "/" + city + "/assets/stations.xml"));
			final Element root = document.getDocumentElement();
            NodeList lineList = root.getElementsByTagName("line");
            // One row per line element, each sized as in loadStation: the child count minus 2.
            allStations = new String [lineList.getLength()][];
            allStationsId = new String [lineList.getLength()][];
            allStationsLat = new float [lineList.getLength()][];
            allStationsLng = new float [lineList.getLength()][];
            for (int i = 0; i < lineList.getLength(); i ++) {
	            Node line = lineList.item(i);
	            NodeList StaList = line.getChildNodes();
	            allStations[i] = new String [StaList.getLength() - 2];
	            allStationsId[i] = new String [StaList.getLength() - 2];
	            allStationsLat[i] = new float [StaList.getLength() - 2];
	            allStationsLng[i] = new float [StaList.getLength() - 2];
	            String lineName = "";
	            for (int j = 0; j < StaList.getLength(); j++) {
	            	// A line's name child must come before its stations so that each station text
	            	// carries the line name.
	            	if(StaList.item(j).getNodeName().equals("name")) {
	            		lineName = StaList.item(j).getChildNodes().item(0).getNodeValue();
	            	} else if(StaList.item(j).getNodeName().equals("station")) {
	            		NodeList sta = StaList.item(j).getChildNodes();
	            		// Here child 2 is the display name and children 3 and 4 are latitude and
	            		// longitude; child 0 is the id, as in loadStation.
	            		allStations[i][j - 2] = sta.item(2).getChildNodes().item(0).getNodeValue() + "\n　（" + lineName + "）"; 
	            		allStationsId[i][j - 2] = sta.item(0).getChildNodes().item(0).getNodeValue();
	            		allStationsLat[i][j - 2] = Float.parseFloat(sta.item(3).getChildNodes().item(0).getNodeValue());
	            		allStationsLng[i][j - 2] = Float.parseFloat(sta.item(4).getChildNodes().item(0).getNodeValue());
	            		c++;
	            	}
	            }
            }
		} catch (IOException e) {} 
		catch (SAXException e) {} 
		catch (ParserConfigurationException e) {}
    	return c;
    }
    
    // show search view
    protected void showSearch(boolean so) {
    	
    	// The list and its listeners are built on the first opening; later openings reuse them.
    	findViewById(R.id.searchView).setVisibility(View.VISIBLE);
        final ListView searchResult = (ListView) findViewById(R.id.searchResult);
        // On the first opening the tables are cleared, so loadAllStations parses again and returns
        // the count instead of -1.
        if (searchResult.getAdapter() == null) {
        	allStations = null;
        	allStationsId = null;
        }
        hideMap();
        // Stored in a field so that listeners built earlier act on the side chosen for this
        // opening.
        searchOrig = so;
    	final int numSta = loadAllStations();
    	if (numSta >= 0) {
            final EditText searchText = (EditText) findViewById(R.id.searchText);
            // Flattened in line-then-station order, the same order the unfiltered click path
            // counts in.
            final String [] lv_arr = new String[numSta];
            int c = 0;
            for (int i = 0; i < allStations.length; i++)
            	for (int j = 0; j < allStations[i].length; j++) {
            		lv_arr[c] = allStations[i][j];
            		c++;
            	}
            isSearching = false;
            final ArrayList<String> matches = new ArrayList<String>();
            searchResult.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lv_arr));
            searchText.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Case-insensitive substring match over the whole entry, line name included,
					// so typing part of a line name lists that line's stations.
					matches.clear();
					for (int i = 0; i < lv_arr.length; i++) {
						if (lv_arr[i].toLowerCase().contains(searchText.getText().toString().toLowerCase()))
							matches.add(lv_arr[i]);
					}
					searchResult.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, matches));
					isSearching = true;
					// An empty text matches every entry and clears isSearching, so clicks then use
					// the counting path over the same order.
					if (s.length() == 0) isSearching = false;
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {}
			});
            
            searchResult.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Interchange stations have one entry per line. The text comparison picks the
					// first entry equal to the clicked one, and the line names keep those entries
					// distinct.
					if (isSearching) {
						for (int i = 0; i < allStations.length; i++)
							for (int j = 0; j < allStations[i].length; j++) {
								if (allStations[i][j].contentEquals(matches.get(position))) {
									selectStation(searchOrig, i, j);
									hideSearch();
									return;
								}
							}
					} else {
						// c counts entries in flattening order until it reaches the clicked
						// position.
						int c = 0;
						for (int i = 0; i < allStations.length; i++)
							for (int j = 0; j < allStations[i].length; j++) {
								if (c == position) {
									selectStation(searchOrig, i, j);
									hideSearch();
									return;
								}
								c++;
							}					
					}
				}
			});
    	}
    }
    
    // hide search view
    protected void hideSearch () {
    	
    	findViewById(R.id.searchView).setVisibility(View.GONE);
		try {
			// Hides the keyboard and clears the text, which runs onTextChanged with empty text and
			// restores the full list; any exception is ignored.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			EditText searchText = (EditText) findViewById(R.id.searchText);
			imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
			searchText.setText("");
		} catch (Exception e) {}
    }
    
    /**
     * Starts the smapview activity for a station, passing the city settings, device id and files
     * folder, plus the station's coordinates when its id is found.
     */
    protected void showSMapView (String staid) {
    	
    	final Bundle bundle = new Bundle();
		bundle.putString("city", city);
		bundle.putString("surl", surl);
		bundle.putString("lang", lang);
		bundle.putString("did", Device_ID);
		bundle.putString("staid", staid);
		bundle.putString("filesdir", filesdir);

		loadAllStations();
    	for (int i = 0; i < allStationsId.length; i++)
    		for (int j = 0; j < allStationsId[i].length; j++) {
    			if (allStationsId[i][j].equals(staid)) {
    				bundle.putFloat("lat", allStationsLat[i][j]);
    				bundle.putFloat("lng", allStationsLng[i][j]);
    				// Setting i past the end and then breaking leaves both loops at the first
    				// match.
    				i = allStationsId.length; break;
    			}
    		}
		
		// An unknown id still starts the activity, just without lat and lng.
		Intent intent = new Intent();
		intent.setClass(this, smapview.class);
		intent.putExtras(bundle);
		startActivity(intent);

    }
    
    /**
     * Opens the station map for the station selected on one side; od true means the origin.
     */
    protected void showSMapView (boolean od) {

    	String staid;
		if (od) {
			staid = oriStaIds[gOrigSta.getSelectedItemPosition()];
		} else {
			staid = desStaIds[gDestSta.getSelectedItemPosition()];
		}
    	
		showSMapView(staid);

    }
    
    // add or remove location to favourite
    protected void switchFav(String staid, String staname) {

    	// Toggles a station in the space-separated list stored under Fav in a per-city preferences
    	// file, and shows whether it was added or removed.
    	fav = getSharedPreferences("briteNixFav" + city, MODE_PRIVATE).getString("Fav", "");
    	boolean isThere = false;
		String [] favs = fav.split(" ");
		// Padding with spaces lets the replace below match whole ids only. Example: fav "12 3 45"
		// and id 3 give " 12 3 45 ", then " 12 45 ", trimmed to "12 45"; an id of 4 would not
		// match inside 45.
		fav = " " + fav + " ";
		for(int i = 0; i < favs.length; i++) {
			if(favs[i].equalsIgnoreCase(staid)) {
				isThere = true;
				fav = fav.replace(" " + staid + " ", " ");
				break;
			}
		}
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(staname);
		if(!isThere) {
			alertDialog.setMessage(getString(R.string.msgFavAdded));
			// New ids go to the end. Example: an empty fav becomes "" plus " 7", which trims to
			// "7".
			fav = (fav.trim() + " " + staid);
		} else {
			alertDialog.setMessage(getString(R.string.msgFavRemoved));
		}
		alertDialog.setButton(getString(R.string.msgOkay), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
		alertDialog.show();
		fav = fav.trim();
		SharedPreferences settings = getSharedPreferences("briteNixFav" + city, MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString("Fav", fav);
	    Log.e("favW", fav);
	    // commit writes synchronously before returning.
	    editor.commit();
    }
    
    /**
     * Toggles the station selected on one side in favourites.
     */
    protected void add2Fav(boolean od) {

    	String staid;
    	String staname;
		if (od) {
			staid = oriStaIds[gOrigSta.getSelectedItemPosition()];
			staname = oriStaNames[gOrigSta.getSelectedItemPosition()];
		} else {
			staid = desStaIds[gDestSta.getSelectedItemPosition()];
			staname = desStaNames[gDestSta.getSelectedItemPosition()];
		}
    	
		switchFav(staid, staname);
		
    }
    
    // select favourite
    protected void selectFav(final boolean od) {
    	// Lists the favourites by name and selects the chosen one on the given side; with none
    	// stored, it shows an empty-list message.
    	SharedPreferences settings = getSharedPreferences("briteNixFav" + city, MODE_PRIVATE);
    	fav = settings.getString("Fav", "");
    	if(fav.trim().length() != 0) {
    		loadAllStations();
    		Log.e("favR", fav);
	        AlertDialog.Builder alert = new AlertDialog.Builder(this);
	        alert.setTitle(getString(R.string.msgFav));
	        final String [] favs = fav.split(" ");
	        String [] favsDisp = new String [favs.length];
	        // Each id is looked up in the all-station tables, and an id missing from them leaves a
	        // null entry in the list.
	        for(int i = 0; i < favs.length; i++) {
	        	for(int j = 0; j < allStationsId.length; j++) {
	        		for(int k = 0 ; k < allStationsId[j].length; k++) {
	        			if(allStationsId[j][k].equals(favs[i])) {
	        				// Only the name part before the newline is shown.
	        				favsDisp[i] = allStations[j][k].split("\n")[0];
	        			}
	        		}
	        	}
	        }
	        alert.setItems(favsDisp, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					String [] favs = fav.split(" ");
					// The list is split again from fav, so it has the same order as favsDisp; the
					// selection goes to the first line that holds the id.
					if(which < favs.length) {
						for (int j = 0; j < allStationsId.length; j++) {
							for (int k = 0; k < allStationsId[j].length; k++) {
	        					if(allStationsId[j][k].equals(favs[which])) {
	        						selectStation(od, j, k);
	        						return;
	        					}
							}
						}
					}					
				}
			});
            alert.setNeutralButton(getString(R.string.msgCancel), null);
            alert.show();
    	}
    	else {
    		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    		alertDialog.setTitle(getString(R.string.msgFavEmptyTitle));
    		alertDialog.setMessage(getString(R.string.msgFavEmpty));
    		alertDialog.setButton(getString(R.string.msgOkay), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {}
    		});
    		alertDialog.show();
    	}
    }

	/**
	 * Supplies line icons to both line galleries.
	 */
	public class ImageAdapter extends BaseAdapter {
	    
	    private Context mContext;
	
	    public ImageAdapter(Context c) {
	    	mContext = c;
	    }
	    
	    /**
	     * Returns lineCount items from the static arrays that preLoad fills.
	     */
	    public int getCount() {
	        return briteNixMetro.lineCount;
	    }
	
	    public Object getItem(int position) {
	        return position;
	    }
	
	    public long getItemId(int position) {
	        return position;
	    }
	    
	    private Drawable getIcon(int position) {
	    	return mLines[position];
	    }
	    
		/**
		 * A new ImageView is built on every call, without reusing convertView, and the icon is
		 * stretched to 212 by 44 dp.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
	    	final float dspscale = getResources().getDisplayMetrics().density;
	        ImageView i = new ImageView(mContext);
	        i.setImageDrawable(getIcon(position));
	        i.setLayoutParams(new Gallery.LayoutParams ((int)(212 * dspscale), (int)(44 * dspscale)));
	        i.setAdjustViewBounds(true);
	        i.setScaleType(ImageView.ScaleType.FIT_XY);
	        i.setLongClickable(false);
	        return i;
	    }
	}
	
	/**
	 * Supplies the station names of one line, with backgrounds taken from that line's icons.
	 */
	public class StaAdapter extends BaseAdapter {

	    private Context mContext;
	    private String [] texts = new String[0];
	    /**
	     * Line index into the icon arrays; the line gallery listeners also read it to skip
	     * rebuilding.
	     */
	    private int pos = 0;
		
	    public StaAdapter(Context context, String [] txt, int position) {
	        mContext = context;
	        texts = txt;
	        pos = position;
	    }
	    
		public int getCount() {
	        return texts.length;
	    }

		public Object getItem(int position) {
	        return position;
	    }

		public long getItemId(int position) {
	        return position;
	    }

		public View getView(int position, View convertView, ViewGroup parent) {
	    	final float dspscale = getResources().getDisplayMetrics().density;
			TextView tv;	
	        if (convertView == null) {  // if it's not recycled, initialize some attributes
	            tv = new TextView(mContext);
	            tv.setLayoutParams(new Gallery.LayoutParams ((int)(212 * dspscale), (int)(96 * dspscale)));
	            tv.setTextSize(19);
	            tv.setTextColor(Color.BLACK);
	            tv.setShadowLayer(1, 1, 1, Color.GRAY);
	    		// The first item gets the first-station icon, the last item gets the last-station
	    		// icon, and the others get the middle icon; a line with one station gets the
	    		// first-station icon.
	    		if (position == 0) {
	    			tv.setBackgroundDrawable(briteNixMetro.mStaSt[pos]);
	    		} else if (position == getCount() - 1) {
	    			tv.setBackgroundDrawable(briteNixMetro.mStaTm[pos]);
	    		} else {
	    			tv.setBackgroundDrawable(briteNixMetro.mSta[pos]);	    			
	    		}
	            tv.setPadding((int)(4 * dspscale), 0, (int)(4 * dspscale), (int)(20 * dspscale));
	        } else {
	            // A recycled view keeps the size, colours and background it was created with; only
	            // the text and gravity are set below.
	            tv = (TextView) convertView;
	        }
    		tv.setText(texts[position]);
    		tv.setGravity(Gravity.CENTER);
	        return tv;
	    }
	}
	
}
