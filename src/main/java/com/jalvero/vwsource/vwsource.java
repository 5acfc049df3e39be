/*
 * An Android activity that downloads the raw text of a web page and shows it in the Source text
 * view, with a dialog to search that text. A download runs getHTML on a background thread, which
 * stores the text or an error message in the HTML field and then messages the handler. The handler
 * runs on the main thread, where it dismisses the progress dialog and copies HTML into the view.
 * lastSearch carries the search term between openings of the search dialog, so Find Next can
 * continue from the current selection.
 */
package com.jalvero.vwsource;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class vwsource extends Activity {
	private ProgressDialog m_ProgressDialog;
    private Runnable downloadSource; 
	/**
	 * Item IDs shared by onCreateOptionsMenu and the switch in onOptionsItemSelected.
	 */
	private final int MENU_NEW = 0, MENU_ABOUT = 1, MENU_FIND = 2;
	/**
	 * HTML is written by the download thread and read by the handler only after that thread has
	 * sent its message.
	 */
	private String HTML = "", lastSearch = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        final Intent intent = getIntent();
        // A download starts only when the launching intent has extras, and EXTRA_TEXT is used as
        // the URL. If EXTRA_TEXT is absent, getHTML gets null, new URL throws, and the view shows
        // the error text.
        if ((intent.getExtras()) != null)
        {
        	downloadSource = new Runnable(){ 
     			public void run() {
     				getHTML(intent.getStringExtra(Intent.EXTRA_TEXT));
     			}
     		};
     		Thread thread =  new Thread(null, downloadSource, "ViewWebSource");
     		thread.start();
     		// The dialog is shown after the thread starts. This is still in time, because the
     		// handler's message waits in the main thread's queue until onCreate returns.
     		m_ProgressDialog = ProgressDialog.show(vwsource.this,"View Web Source", "Retrieving...");       		
        }
		
    }
    
    //Menu Stuff
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	menu.add(Menu.NONE, MENU_NEW, Menu.NONE, "Enter a New URL");
    	menu.add(Menu.NONE, MENU_FIND, Menu.NONE, "Search");
    	menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, "About");
    	
    	return true;
    } 
    
    /**
     * Returns false for unknown item IDs so the framework can handle them.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
		
        boolean result = true;
        switch (item.getItemId()) {        
        	case MENU_NEW:
        		ShowNewURLDialog();
        		break;
        	case MENU_FIND:
        		Find();
        		break;        	
        	case MENU_ABOUT:
        		final AlertDialog.Builder about = new AlertDialog.Builder(this);
                about.setTitle("View Web Source");
                about.setMessage("Version: 1.6\nCreated by Alex Sample\n\nIcon by\nhttp://www.icons.example");
                about.setNeutralButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {}
                });
                about.show();              
                break;
        	default:
        		result = false;
			break;
        }
        return result;
    }
    
    private void Find()
    {
    	final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("View Web Source");
        alert.setMessage("Search For:");
 
        // Set an EditText view to get user input 
        final EditText input = new EditText(this);    
        input.setText(lastSearch);        
        alert.setView(input);
        
        alert.setPositiveButton("Find Text", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {        	
        		Editable value = input.getText();
        		EditText source = findViewById(R.id.Source);
        		lastSearch = value.toString();
        		// Selects the first match. For example, "bc" in "abcabc" selects 1 to 3.
        		if(source.getText().toString().contains(value.toString()))
        		{        			
        			source.setSelection(source.getText().toString().indexOf(value.toString()), source.getText().toString().indexOf(value.toString()) + value.toString().length());        																	        		
        		}
        		else
        		{
        			Toast.makeText(vwsource.this, "Text Not Found", Toast.LENGTH_LONG).show();
        		}
        	}
        });

        alert.setNeutralButton("Find Next", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {        	      
        		Editable value = input.getText();
        		EditText source = findViewById(R.id.Source);        	
        		// Find Next continues from the end of the current selection, so after the example
        		// above it searches from 3.
        		int currPos = source.getSelectionEnd();       		        		
        		Log.i("Search", lastSearch + " - " + value.toString());
        		
        		if(value.toString().equals(lastSearch))
        		{
        			
        			Log.i("CurrPos", Integer.toString(currPos));
        			// A negative value means the view reports no selection, so there is no place
        			// to continue from.
        			if(currPos < 0)
        			{        				
        				Toast.makeText(vwsource.this, "Please make sure the last search is still highlighted before choosing find next", Toast.LENGTH_LONG).show();
        				
        			}else if(source.getText().toString().substring(currPos).contains(value.toString()))
        			{
        				// With text "abcabc", term "bc" and currPos 3, substring(3) is "abc", and
        				// indexOf("bc", 3) gives 4, so 4 to 6 is selected.
        				source.setSelection(source.getText().toString().indexOf(value.toString(), currPos), source.getText().toString().indexOf(value.toString(), currPos) + value.toString().length()); 
        			}
        			else
        				Toast.makeText(vwsource.this, "Text Not Found", Toast.LENGTH_LONG).show();
        		} else
        		{
        			// A changed term starts over from the beginning and becomes the new
        			// lastSearch.
        			lastSearch = value.toString();
        			 if(source.getText().toString().contains(value.toString()))
        		     {
        		           source.setSelection(source.getText().toString().indexOf(value.toString()), source.getText().toString().indexOf(value.toString()) + value.toString().length());
        		     }
        		     else
        			         Toast.makeText(vwsource.this, "Text Not Found", Toast.LENGTH_LONG).show();
        		}
      		}
        	
        });
        
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          // Canceled.
        	}
        });
        alert.show();
    }
    
    /**
     * Runs on the background thread. It reads the whole response one byte at a time into a buffer
     * that starts at 50 bytes and grows.
     */
    public void getHTML(String url)
    {
    	try{
    		
	        URL pageURL = new URL(url);
	        URLConnection conn = pageURL.openConnection();
	        InputStream is = conn.getInputStream();
	        BufferedInputStream bis = new BufferedInputStream(is);
	
	        ByteArrayBuffer baf = new ByteArrayBuffer(50);
	
	        int current = 0;
	        try {
	        while((current = bis.read()) != -1){
	                baf.append(current);
	        }                        
	        } finally { bis.close(); }
	        
	        // The bytes are decoded with the platform default charset.
	        HTML = new String(baf.toByteArray());
    	} 
    	catch (Exception e) {HTML = "Error:\nPlease check the address and try again.";}  
    	// The message is sent on success and on error alike, so the progress dialog is always
    	// dismissed.
    	handler.sendEmptyMessage(0);
    }
    
    /**
     * Created with the activity on the main thread, so handleMessage runs there and may touch
     * views.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {       
        	
        	EditText source = findViewById(R.id.Source);  
        	m_ProgressDialog.dismiss();
    		source.setText(HTML);
        } 
    };
    
    public void ShowNewURLDialog()
    {
    	final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("View Web Source");
        alert.setMessage("Please enter the URL:");
 
        // Set an EditText view to get user input 
        final EditText input = new EditText(this);    
        input.setText("http://");        
        alert.setView(input);
        
        alert.setPositiveButton("Download Source", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          // The Editable is captured, and its text is read only when the thread runs.
          final Editable value = input.getText();
          downloadSource = new Runnable(){ 
       			public void run() {
       				getHTML(value.toString());
       			}
       		};
       		Thread thread =  new Thread(null, downloadSource, "ViewWebSource");
       		thread.start();
       		// As in onCreate, the handler cannot run before this assignment. This is because the
       		// message is handled only after this click callback returns on the main thread.
       		m_ProgressDialog = ProgressDialog.show(vwsource.this,"View Web Source", "Retrieving...");  
        }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          // Canceled.
        	}
        });
        alert.show();
    }
    
}
