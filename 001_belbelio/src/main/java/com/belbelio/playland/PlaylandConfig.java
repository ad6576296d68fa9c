/*
 * Holds a sender name and address set through setters, and combines them into an InternetAddress
 * on demand.
 */
package com.belbelio.playland;

import com.belbelio.pm.util.Email;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class PlaylandConfig {
	private String _emailSenderName;
	private String _emailSenderAddress;

	public void setEmailSenderName(String emailSenderName) {
		_emailSenderName = emailSenderName;
	}
	
	public void setEmailSenderAddress(String emailSenderAddress) {
		_emailSenderAddress = emailSenderAddress;
	}
	
	/**
	 * The address is built anew on each call, so a malformed name or address shows up as
	 * AddressException here, not in the setters.
	 */
	public InternetAddress getEmailSender() throws AddressException {
		return Email.createAddress(_emailSenderName, _emailSenderAddress);
	}
}
