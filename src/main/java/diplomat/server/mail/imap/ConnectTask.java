/*
 * Tries one connection to a mail store with JavaMail and keeps the outcome in fields that another
 * thread reads once run has ended. run resets those fields, opens a store for the protocol and
 * connects with host, port, user and password. It then closes the store in finally, whether or not
 * the connect succeeded.
 */
package diplomat.server.mail.imap;

import diplomat.server.log.Logger;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

class ConnectTask implements Runnable {
	
	String host;
	
	String user;
	
	char[] password;
	
	String protocol = "imap";
	
	/**
	 * The server's port; -1 for the protocol's default.
	 */
	int port = -1;
	
	boolean connected;
	
	Throwable error;
	
	String errorMessage;
	
	public ConnectTask(String host, String user, char[] password) {
		this.host = host;
		this.user = user;
		this.password = password;
	}
	
	public Throwable getError() {
		return error;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public boolean isConnected() {
		return connected;
	}
	
	@Override
	public void run() {
		// Resetting first means a later run of the same task reports only its own result.
		connected = false;
		error = null;
		errorMessage = "";
		
		Store store = null;
		try {
			Session session = Session.getDefaultInstance(new Properties(), null);
			
			store = session.getStore(protocol);
			store.connect(host, port, user, new String(password));
			
			connected = true;
		} catch (MessagingException ex) {
			errorMessage = "Error connecting to email server";
			error = ex;
		} finally {
		    try {
		        if (store != null) {
		            store.close();
		        }
		    } catch (MessagingException ex) {
		    	Logger.error("Error closing SMTP transport", ex);
		    }
		}
		
	}
}
