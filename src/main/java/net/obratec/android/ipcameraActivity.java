/*
 * Shows an IP camera's snapshots in a repeating fetch loop and sends pan and size commands to it.
 * GetUrl cancels any pending work and schedules an IPCameraTimerTask, which starts an HttpGetTask
 * on the shared Timer. That task fetches the URL in the background and shows any JPEG it gets. Its
 * onPostExecute then always schedules the next snapshot fetch after delaytime_. Button handlers
 * send a command URL with delaytime_ set to 10, so a fresh snapshot follows almost at once.
 * httpgettask_, timertask_, delaytime_ and timer_ are the shared state that keeps only one request
 * chain alive.
 */
package net.obratec.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class ipcameraActivity extends Activity {
	
	/**
	 * Prefix joined to every request path; all paths here begin with "/".
	 */
	public String location_ = "";
	public String url_ = "";
	public String seriestype_ = "";
	public String authorization_ = "";
	public String username_ = "";
	public String password_ = "";
	/**
	 * Display size in pixels, read once in onCreate and used by onPostExecute to scale the image.
	 */
	public int screen_height_= 0;
	public int screen_width_= 0;
	
	public ProgressBar progressbar_ = null;
	/**
	 * Wait in milliseconds before the next snapshot fetch. Command handlers set it to 10, and
	 * onPostExecute resets it to 2000 after each use.
	 */
	public long delaytime_ = 2000;
	
	/**
	 * Latest fetch, replaced by every IPCameraTimerTask run; GetUrl and onDestroy cancel it.
	 */
	public HttpGetTask httpgettask_ = null;
	/**
	 * Created in onCreate with Timer(false), so its thread is not a daemon.
	 */
	private Timer timer_ = null;
	private IPCameraTimerTask timertask_ = null;
		
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.viewipcamera);
                
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras(); 

        // The intent must carry these extras; seriestype_ in particular is dereferenced by every
        // series comparison.
        location_ = bundle.getString("location");
        seriestype_ = bundle.getString("seriestype");
        authorization_ = bundle.getString("authorization");
        // Credentials are URL-encoded because they are joined into query strings; authorization_
        // is sent unchanged as a header.
        username_ = Uri.encode(bundle.getString("username"));
        password_ = Uri.encode(bundle.getString("password"));
        
        progressbar_ = (ProgressBar)findViewById(R.id.progressbar_loading);
    	progressbar_.setMax(100);
    	progressbar_.setProgress(0);
        
        SetUIButtonEvent();
                
        WindowManager w = getWindowManager(); 
        Display d = w.getDefaultDisplay(); 
        screen_width_ = d.getWidth(); 
        screen_height_ = d.getHeight(); 
        
        timer_ = new Timer(false);

        // For series "h" the loop starts directly with the snapshot path. Other series first send
        // the value=2 camera_control request, the same one the small radio button sends, with a 10
        // ms follow-up.
        if(seriestype_.equalsIgnoreCase("h") == true) {
        	GetUrl(GetIPcameraUrl());
        } else {
        	delaytime_ = 10;
        	GetUrl("/camera_control.cgi?param=0&value=2&user=" + username_ + "&pwd=" + password_);
        }
    }
        
    @Override
    protected void onDestroy() {
    	// Cancelling the timer drops scheduled tasks, and cancel(true) may interrupt the running
    	// fetch.
    	timer_.cancel();
    	if(httpgettask_ != null)
    		httpgettask_.cancel(true);
    	super.onDestroy();
    }
        
    /**
     * Series "B", compared case-insensitively, gets snapshot.cgi with credentials; every other
     * series, including "h", gets the fixed JPEG path.
     */
    public String GetIPcameraUrl() {
    	String url = "";
    	if (seriestype_.equalsIgnoreCase("B") == true) {
			url = "/snapshot.cgi?user=" + username_ + "&pwd=" + password_;
		} else {
			url = "/tmpfs/auto.jpg";
		}
    	return url;
    }
    
    /**
     * Cancels the in-flight fetch and any pending timer task before scheduling, so only one chain
     * runs. The path is appended to location_ and fetched 10 ms later.
     */
    public void GetUrl(String url) {
    	if(httpgettask_ != null)
    	{
    		httpgettask_.cancel(true);
    		progressbar_.setProgress(0);
    	}
    	if(timertask_ != null)
    		timertask_.cancel();
    	timertask_ = new IPCameraTimerTask();
    	timertask_.strurl_ = location_ + url;
    	timer_.schedule(timertask_, 10);
    }
    
    /**
     * Wires Close and the four direction buttons. Each direction picks its path by series and sets
     * delaytime_ to 10, so the snapshot after the move is requested quickly.
     */
    public void SetUIButtonEvent() {
    	Button ButtonClose = (Button) findViewById(R.id.btnClose);
        ButtonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
             	finish();
			}
        });
        
        ImageButton ButtonLeftIP = (ImageButton) findViewById(R.id.left_ip);
        ButtonLeftIP.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String url;
				if(seriestype_.equalsIgnoreCase("H") == true) {
        			url = "/web/cgi-bin/hi3510/ptzleft.cgi";        			
        		} else {
	        		url = "/decoder_control.cgi?command=6&onestep=1&user=" + username_ + "&pwd=" + password_;
        		}
	        	delaytime_ = 10;
				GetUrl(url);
			}
        });
        
        ImageButton ButtonRightIP = (ImageButton) findViewById(R.id.right_ip);
        ButtonRightIP.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String url;
        		if(seriestype_.equalsIgnoreCase("H") == true) {
        			url = "/web/cgi-bin/hi3510/ptzright.cgi";
        		} else {
        			url = "/decoder_control.cgi?command=4&onestep=1&user=" + username_ + "&pwd=" + password_;
        		}
				delaytime_ = 10;
				GetUrl(url);
			}
        });
        
        ImageButton ButtonUpIP = (ImageButton) findViewById(R.id.up_ip);
        ButtonUpIP.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String url;
				if(seriestype_.equalsIgnoreCase("H") == true) {
        			url = "/web/cgi-bin/hi3510/ptzup.cgi";
        		} else {
        			url = "/decoder_control.cgi?command=2&onestep=1&user=" + username_ + "&pwd=" + password_;
        		}
	        	delaytime_ = 10;
				GetUrl(url);
			}
        });
        
        ImageButton ButtonDownIP = (ImageButton) findViewById(R.id.down_ip);
        ButtonDownIP.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String url;
				if(seriestype_.equalsIgnoreCase("H") == true) {
        			url = "/web/cgi-bin/hi3510/ptzdown.cgi";        			
        		} else {
        			url = "/decoder_control.cgi?command=0&onestep=1&user=" + username_ + "&pwd=" + password_;
        		}
	        	delaytime_ = 10;
				GetUrl(url);
			}
        });
        
        LinearLayout rbll = (LinearLayout) this.findViewById(R.id.radioButtonLinearLayout);
        
        // INVISIBLE hides the size radio buttons for series "h" but keeps their space in the
        // layout.
        if(seriestype_.equalsIgnoreCase("h") == true) {
        	rbll.setVisibility(View.INVISIBLE);
        } else {
        	rbll.setVisibility(View.VISIBLE);
	    	RadioButton rbsmall = (RadioButton) this.findViewById(R.id.small);
	    	rbsmall.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String url = "/camera_control.cgi?param=0&value=2&user=" + username_ + "&pwd=" + password_;
					delaytime_ = 10;
					GetUrl(url);
				}
	        });
	    	
	    	RadioButton rbmiddle = (RadioButton) this.findViewById(R.id.middle);
	    	rbmiddle.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String url = "/camera_control.cgi?param=0&value=8&user=" + username_ + "&pwd=" + password_;
					delaytime_ = 10;
					GetUrl(url);
				}
	        });
	    	
	    	RadioButton rblarge = (RadioButton) this.findViewById(R.id.large);
	    	rblarge.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String url = "/camera_control.cgi?param=0&value=32&user=" + username_ + "&pwd=" + password_;
					delaytime_ = 10;
					GetUrl(url);
				}
	        });
        }
    }

    /**
     * isRedirectRequested returns false, so the client hands 3xx responses back unfollowed;
     * processRequest therefore also accepts status 302.
     */
    public class DummyRedirectHandler implements RedirectHandler {
    	
    	@Override
    	public URI getLocationURI(HttpResponse response, HttpContext context)
    	throws ProtocolException {
    		return null;
    	}
    	@Override
    	public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
    		return false;
    	}
    }

    /**
     * Runs on the Timer thread; it copies its URL into a new HttpGetTask, stores that as
     * httpgettask_, and starts it.
     */
    public class IPCameraTimerTask extends TimerTask {
    	public String strurl_ = "";
    	@Override
		public void run() {
			httpgettask_ = new HttpGetTask();
			httpgettask_.strurl_ = strurl_;
			httpgettask_.execute();
		}
    }
    
    /**
     * processRequest runs in the background, while onProgressUpdate and onPostExecute run on the
     * UI thread. success_ and bitmap_ carry the result between them.
     */
    private class HttpGetTask extends AsyncTask<String, Integer, String> {     
    	
        private DefaultHttpClient httpClient_ = null;
        /**
         * Seconds; multiplied by 1000 for the millisecond connection and socket timeouts.
         */
        private int timeout_ = 40;
        private HttpParams params_ = new BasicHttpParams();
        private HttpGet getMethod_ = null;
        private HttpResponse response_ = null;
        private HttpEntity httpEntity_ = null;
        private HashMap<String, String> hashMap_ = null;
        private boolean success_ = false;
        private Bitmap bitmap_ = null;
        private boolean continue_ = true;
        public String strurl_ = "";
        
    	/**
    	 * Reports progress 30, 50 and 70 as the URL is parsed, the response arrives and the status
    	 * is accepted. Any early return leaves success_ false.
    	 */
    	public void processRequest() {
                
            // Sets up parameters
            HttpConnectionParams.setConnectionTimeout(params_, timeout_ * 1000);
            HttpConnectionParams.setSoTimeout(params_, timeout_ * 1000);
            HttpConnectionParams.setSocketBufferSize(params_, 8192);
            
            getMethod_ = new HttpGet();
            
            try {                
                // A malformed URL returns before any request; onPostExecute still schedules the
                // next fetch.
                getMethod_.setURI(new URI(strurl_));                
            } catch (Exception e) {
                return;
            }			            
            
            // Progress
            publishProgress(30);
                
            response_ = null;
            httpClient_ = new DefaultHttpClient(params_);
            httpClient_.getConnectionManager().closeIdleConnections(30, TimeUnit.SECONDS);
            httpClient_.setRedirectHandler(new DummyRedirectHandler());
            
            hashMap_ = new HashMap<String, String>();
            hashMap_.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            hashMap_.put("Authorization", authorization_);
            
            // Copies the two fixed headers onto the request, including the Authorization value
            // from the intent.
            Iterator<Map.Entry<String, String>> iter = hashMap_.entrySet().iterator();
            
            while (iter.hasNext()) {
            	Map.Entry<String, String> entry = iter.next();
            	getMethod_.addHeader(entry.getKey(), entry.getValue());
            }
            
            try {

            	// On a protocol or I/O exception, response_ stays null and the failure branch
            	// below runs.
            	response_ = httpClient_.execute(getMethod_);

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                getMethod_ = null;
            }
            
            if (response_ == null) {
                // Try again: onPostExecute schedules the next request
                success_ = false;
                return;
            }
            
            // Progress
            publishProgress(50);              
            
            int statusCode = response_.getStatusLine().getStatusCode();
            
            // Status 302 counts as success, but a bitmap is decoded only when the content type is
            // exactly image/jpeg.
            if (statusCode != 200  && statusCode != 302) {
                // HTTP responses other than 200 or 302
                success_ = false;
            } else {
                // progress
                publishProgress(70);
                
                if (response_ != null) {
                    httpEntity_ = response_.getEntity();
                    
                    HashMap<String, String> head = getHttpResponseHead(response_);
                	String ct = head.get("content-type");
                	// The whole header value is compared ignoring case, so "image/jpeg; charset=x"
                	// does not match and no bitmap is decoded.
                	if (ct != null && "image/jpeg".equalsIgnoreCase(ct)) {
                		
                		// IPCamera JPEG.
                		InputStream is = null;
                		try {
							is = httpEntity_.getContent();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
                        // If the stream cannot be decoded, bitmap_ stays null and onPostExecute
                        // skips the display update.
                        bitmap_ = BitmapFactory.decodeStream(is);
					}
                	
                    success_ = true;
                }
            }     	
        }
    	
    	/**
    	 * The finally block shuts down the connection manager on every path, including early
    	 * returns from processRequest.
    	 */
    	protected String doInBackground(String... arg0) {
			
            // Fetch the camera URL; its client is shut down on every path
            try {
            	processRequest();
            } finally {
            	if (httpClient_ != null)
            		httpClient_.getConnectionManager().shutdown();
            }
            
            return null;
        }
               
        protected void onProgressUpdate(Integer... progress) {
        	// Receives the 30, 50, 70 and 100 stages.
        	progressbar_.setProgress(progress[0]);
        }
                      
        protected void onPostExecute(String result) {
            // A wide image is shrunk to four fifths of the screen width, keeping its aspect ratio.
            // For example, with screen_width_ 480 and a 640x480 bitmap, max_w is 384, scale_w is
            // 0.6 and max_h is 288. A 320x240 bitmap keeps 320x240.
            if (success_ && bitmap_ != null) {
            	ImageView iv = (ImageView) findViewById(R.drawable.loading);
                
            	int w = bitmap_.getWidth();
            	int h = bitmap_.getHeight();
            	int max_w = w;
            	if( w >= screen_width_ )
            	{
            		max_w = ( screen_width_ * 4 ) / 5;
            	}
            	double scale_w = (double)max_w / w;
            	
            	int max_h = (int)( h * scale_w );
            	
            	// The container takes the full screen width and the scaled height; the ImageView
            	// takes the scaled size.
            	LinearLayout ll = (LinearLayout) findViewById(R.id.ipcameraLinearLayout);
            	ViewGroup.LayoutParams para = ll.getLayoutParams();
            	para.height = max_h;
            	para.width = screen_width_;
            	ll.setLayoutParams(para);
            	
            	ViewGroup.LayoutParams paraiv = iv.getLayoutParams();
            	paraiv.height = max_h;
            	paraiv.width = max_w;
            	iv.setLayoutParams(paraiv);
            	
            	iv.setImageBitmap(bitmap_);
            	
            	publishProgress(100);
            }
            
            // Always schedules the snapshot path, even after a failure or a command request, so
            // the loop keeps running. Resetting delaytime_ afterwards limits the 10 ms shortcut to
            // one cycle.
            timertask_ = new IPCameraTimerTask();
            timertask_.strurl_ = location_ + GetIPcameraUrl();
            timer_.schedule(timertask_, delaytime_);
            
        	delaytime_ = 2000;
        }
        
        /**
	     * Gets a HashMap with the HTTP response header
	     */
        public HashMap<String, String> getHttpResponseHead(HttpResponse response) {
    		// Lowercasing names makes the "content-type" lookup independent of server casing; for
    		// repeated header names, the last value wins.
    		HashMap<String, String> hm = new HashMap<String, String>();
    		Header[] headers = response.getAllHeaders();
    		for (int i = 0; i < headers.length; i++) {
    			hm.put(headers[i].getName().toLowerCase(),
    					headers[i].getValue());
    		}
    		return hm;
    	}
    }
    
}
