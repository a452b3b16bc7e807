/*
 * Presents a login form for host, port, series type and credentials, keeps those values as
 * attributes of one config element in the app's files directory, and on login sends an HTTP GET
 * with Basic authorization. onCreate loads settings, preferring the saved file over the bundled
 * asset, then copies them into the widgets with Update(false). The login click does the reverse
 * with Update(true), saves, and starts a background request. The public fields are the state that
 * the widgets, the XML file and the HTTP task all read and write, and the task's outcome decides
 * whether ipcameraActivity is started with those values.
 */
package net.obratec.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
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
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class mainActivity extends Activity {
	public String ip_ = "";
	public String port_ = "";
	public String seriestype_ = "";
	public String username_ = "";
	public String password_ = "";
	public String rootfilepath_ = "";
	/**
	 * Set by the HTTP task to the response's Location header, or to the requested URL when there
	 * is none.
	 */
	public String location_ = "";
	/**
	 * Built in processLogin from username_ and password_ and later passed on in the Bundle.
	 */
	public String authorization_ = "";
	public ProgressDialog processDialog_ = null;

    public void GetSettingFromXmlFile() throws ParserConfigurationException, SAXException, IOException
    {
    	XmlNode xmlNode = new XmlNode();
    	// rootfilepath_ is only set in onCreate, so this path is meaningful only after onCreate
    	// has run.
    	String configfilepath = rootfilepath_ + "//config.xml";
    	File tfile = new File(configfilepath);
    	if(tfile.exists())
    	{
    		FileInputStream fis = new FileInputStream(tfile);
    		xmlNode.loadInputStream(fis);
    	}
    	else
    	{
    		// fall back to the bundled default settings
    		xmlNode.loadInputStream( this.getResources().getAssets().open("config.xml") );
    	}
    	Node thenode = xmlNode.selectSingleNodeByName("config");
    	this.ip_ = xmlNode.getAttribute(thenode, "ip");
    	this.port_ = xmlNode.getAttribute(thenode, "port");
    	this.seriestype_ = xmlNode.getAttribute(thenode, "seriestype");
    	this.username_ = xmlNode.getAttribute(thenode, "username");
    	this.password_ = xmlNode.getAttribute(thenode, "password");
    }
    
    public void SaveSettingToXmlFile() throws IOException
    {
    	// The document is built by hand, and each value goes through escapeXml so a quote or
    	// ampersand cannot end the attribute early. For example, a password of a"b is written as
    	// a&quot;b.
    	String str = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    	str += "<config ip=\"";
    	str += escapeXml(this.ip_);
    	str += "\" port=\"";
    	str += escapeXml(this.port_);
    	str += "\" seriestype=\"";
    	str += escapeXml(this.seriestype_);
    	str += "\" username=\"";
    	str += escapeXml(this.username_);
    	str += "\" password=\"";
    	str += escapeXml(this.password_);
    	str += "\" />";
    	String configfilepath = rootfilepath_ + "//config.xml";
    	File tfile = new File(configfilepath);
		// Overwrites any earlier file; from then on GetSettingFromXmlFile reads this file instead
		// of the asset.
		FileOutputStream fos = new FileOutputStream(tfile);
		fos.write(str.getBytes());
		fos.flush();
		fos.close();
    }

    // escapes a value for use inside a double-quoted XML attribute
    private static String escapeXml(String value)
    {
    	// String.valueOf turns a null value into the text "null" instead of throwing.
    	String s = String.valueOf(value);
    	// Ampersand is replaced first so the entities added by later replacements are not escaped
    	// again: "<" becomes "&lt;", not "&amp;lt;".
    	return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
    
    /**
     * When bSaved is true, trimmed widget contents are copied into the fields; when false, the
     * fields are copied into the widgets.
     */
    public void Update(boolean bSaved)
    {
    	if(bSaved)
    	{
	    	EditText edtIP = (EditText)findViewById(R.id.ipedit);
	    	ip_ = String.valueOf(edtIP.getText());
	    	ip_ = ip_.trim();
	    	EditText edtport = (EditText)findViewById(R.id.portedit);
	    	port_ = String.valueOf(edtport.getText());
	    	port_ = port_.trim();
	
	    	RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup);
	    	int id = rg.getCheckedRadioButtonId(); 
	        // Any other result, including -1 when nothing is checked, stores "H".
	        if(R.id.rbb == id)
	        {
	        	seriestype_ = "B";
	        }
	        else
	        {
	        	seriestype_ = "H";
	        }

	        EditText edtusername = (EditText)findViewById(R.id.usernameedit);
	        username_ = String.valueOf(edtusername.getText());
	        username_ = username_.trim();
	        EditText edtpassword = (EditText)findViewById(R.id.passwordedit);
	        password_ = String.valueOf(edtpassword.getText());
	        password_ = password_.trim();
    	}
    	else
    	{
    		EditText edtIP = (EditText)findViewById(R.id.ipedit);
    		// Copies the string into a char array of exactly its length, and setText shows that
    		// whole range.
    		char[] buffer = new char[ip_.length()];
    		ip_.getChars(0, ip_.length(), buffer, 0);
	    	edtIP.setText(buffer, 0, ip_.length());
	    	EditText edtport = (EditText)findViewById(R.id.portedit);
	    	buffer = new char[port_.length()];
    		port_.getChars(0, port_.length(), buffer, 0);
	    	edtport.setText(buffer, 0, port_.length());
	    	int id = 0;
	    	// The comparison ignores case, so "b" also selects rbb; any other value, including
	    	// empty, selects rbh.
	    	if("B".equalsIgnoreCase(this.seriestype_))
	    		id = R.id.rbb;
	    	else
	    		id = R.id.rbh;
	    	((RadioButton)findViewById(id)).setChecked(true);
        	
	        EditText edtusername = (EditText)findViewById(R.id.usernameedit);
	        buffer = new char[username_.length()];
    		username_.getChars(0, username_.length(), buffer, 0);
	        edtusername.setText(buffer, 0, username_.length());
	        EditText edtpassword = (EditText)findViewById(R.id.passwordedit);
	        buffer = new char[password_.length()];
    		password_.getChars(0, password_.length(), buffer, 0);
	        edtpassword.setText(buffer, 0, password_.length());
    	}
    }
    

	
	public HashMap<String, String> getHttpResponseHead( HttpResponse response )
	{
		HashMap<String, String> hm = new HashMap<String, String>();
		Header[] headers = response.getAllHeaders();
		for (int i=0; i<headers.length; i++) {
			// Names are lowercased so a lookup like "location" works whatever casing the server
			// sends; when a name repeats, the last value wins.
			hm.put(headers[i].getName().toLowerCase(), headers[i].getValue());
		}
		return hm;
	}
	public static String base64Encode(String data) {
		byte[] bodyBytes;
		try {
			// UTF-8 is tried first; the platform default is used only if UTF-8 is reported
			// unsupported. For example, "a:b" encodes to "YTpi".
			bodyBytes = data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bodyBytes = data.getBytes();
		}
		return base64Encode(bodyBytes);
	}

	public static String base64Encode(byte[] bodyBytes) {
		byte[] base64Bytes = Base64.encodeBase64(bodyBytes);
		return new String(base64Bytes);
	}
	

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Must be set before GetSettingFromXmlFile, which builds the config path from it.
        this.rootfilepath_ = getFilesDir() + System.getProperty("file.separator");
        Button ButtonClose = (Button)findViewById(R.id.btnClose);
        Button ButtonLogin = (Button)findViewById(R.id.btnLogin);
        ButtonClose.setOnClickListener(new CloseButton());
        ButtonLogin.setOnClickListener(new LoginButton());
        try {
			this.GetSettingFromXmlFile();
			// Runs only if loading succeeded; if any exception is thrown, the widgets keep their
			// layout defaults.
			this.Update(false);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    // refuses to follow redirects so the Location header can be read by the caller
    public class DummyRedirectHandler implements RedirectHandler {

        
        public boolean isRedirectRequested(HttpResponse response,
                HttpContext context) {
            // Returning false makes the client return a 302 response as it is, so its Location
            // header can still be read.
            return false;
        }
     
        public URI getLocationURI(HttpResponse response, HttpContext context)
                throws ProtocolException {
            return null;
        }
    }

	/**
	 * processLogin runs on a worker thread, and onPostExecute then reads success_ and the activity
	 * fields on the UI thread.
	 */
	private class HttpGetTask extends AsyncTask<String, Integer, String>{

		private DefaultHttpClient httpClient_ = null;
		private int timeout_ = 20;
		private HttpParams params_ = new BasicHttpParams();
		private HttpGet getMethod_ = null;
		private	HttpResponse response_ = null;
		private HttpEntity httpEntity_ = null;
		private HashMap<String, String> hashMap_ = null;
		private boolean success_ = false;
		
		public void processLogin()
		{
			// timeout_ is in seconds, so 20 gives a 20000 ms limit for both connecting and
			// reading.
			HttpConnectionParams.setConnectionTimeout(params_, timeout_ * 1000);
			HttpConnectionParams.setSoTimeout(params_, timeout_ * 1000);
			HttpConnectionParams.setSocketBufferSize(params_, 1024 * 8);
			String url = "http://";
			url += ip_;
			url += ":";
			url += port_;
			getMethod_ = new HttpGet();
			try {
				getMethod_.setURI( new URI(url) );
			} catch (Exception e) { return; }
			response_ = null;
			httpClient_ = new DefaultHttpClient(params_);
			httpClient_.getConnectionManager().closeIdleConnections(30, TimeUnit.SECONDS);
			httpClient_.setRedirectHandler(new DummyRedirectHandler());
			Iterator<Map.Entry<String, String>> iter = null;
			// Basic credentials are the Base64 of "username:password".
			authorization_ = "Basic " + base64Encode(username_ + ":" + password_);

			hashMap_ = new HashMap<String, String>();
			hashMap_.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			hashMap_.put("Authorization", authorization_);
			Map.Entry<String, String> entry = null;
			iter = hashMap_.entrySet().iterator();
			while (iter.hasNext()) {
				entry = iter.next();
				getMethod_.addHeader(entry.getKey(), entry.getValue());
			}
			try {
				
				response_ = httpClient_.execute(getMethod_);
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			finally{
				getMethod_ = null;
				// Runs whether or not execute threw; on failure response_ stays null and the
				// status check below is skipped.
				httpClient_.getConnectionManager().shutdown();
			}
			// Only 200 and 302 count as success; 302 arrives here because redirects are not
			// followed.
			if(response_ != null && (response_.getStatusLine().getStatusCode() == 200 || response_.getStatusLine().getStatusCode() == 302)){
				if(response_ != null)
				{
					httpEntity_ = response_.getEntity();
					// read location
					HashMap<String, String> rspHeaders = getHttpResponseHead(response_);
					location_ = rspHeaders.get("location");
					if(location_ != null)
					{
						Log.e("location:", location_);
						if(!location_.startsWith("http://"))
						{
							success_ = false;
							return ;
						}
					}
					else
						location_ = url;
					
					success_ = true;
				}
			}
		}
		@Override
		protected String doInBackground(String... params) {
			processLogin();
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The dialog was shown in LoginButton.onClick before the task started, so it is set by
			// this point.
			processDialog_.dismiss();
			if(success_)
			{
				// The Bundle carries the connection values to ipcameraActivity, which starts only
				// on success.
				Bundle bun = new Bundle();
				bun.putString("location", location_);
				bun.putString("seriestype", seriestype_);
				bun.putString("authorization", authorization_);
				bun.putString("username", username_);
				bun.putString("password", password_);
		    	Intent it = new Intent(getApplication(),ipcameraActivity.class);
		    	it.putExtras(bun);
		    	startActivity(it);
			}
		}
	}
	
	public class LoginButton implements View.OnClickListener{
    	@Override
		public void onClick(View arg0) {
    		try 
    		{
    			// The widgets are read before saving so the file gets what the user typed; saving
    			// happens even when the IP or port is empty.
    			Update(true);
				SaveSettingToXmlFile();
	    		// The request starts only when both IP and port are non-empty. An IOException from
	    		// saving skips the login attempt.
	    		if(ip_.length() > 0 && port_.length() > 0)
	    		{
	    			CharSequence strDialogTitle = "connecting...";
	    			CharSequence strDialogBody = "please wait...";
	    			processDialog_ = ProgressDialog.show(mainActivity.this, strDialogTitle, strDialogBody, true);
	    			new HttpGetTask().execute();
	    		}
    		} 
    		catch (IOException e) {
    			e.printStackTrace();
    		}
    		
		}
    }
	
	
	public class CloseButton implements View.OnClickListener{
    	@Override
		public void onClick(View arg0) {
    		// Ends the whole process at once, not only this activity.
    		System.exit(0);
		}
    }
	
}
