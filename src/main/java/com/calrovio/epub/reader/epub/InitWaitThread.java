/*
 * Polls every 200 ms until both page web views report pageLoaded, then initializes the service
 * proxy once. Interrupts do not end the wait, and any exception ends the thread silently.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.init.ServiceProxy;

class InitWaitThread extends Thread 
{
	final FixedLayoutBook book;
	
	public InitWaitThread(FixedLayoutBook book) 
	{
		this.book = book;
	}
    
    public void run() 
    {
        try
        {
        	// wait until both page views have finished loading
        	while(!book.leftWebView.pageLoaded || !book.rightWebView.pageLoaded)
            {
            	try
            	{
            		Thread.sleep(200);
            	} 
            	catch (InterruptedException e) 
            	{
            	}
            }
            
            ServiceProxy.initialize();
        }
        catch (Exception e)
        {
        }
    }
}
