// Stand-in for the SOAP client of the remote user-manager server: it only names the server that
// com.fenet.serverapi.manager.UserManager works on.
package com.fenet.serverapi.soapclient;

import java.io.IOException;

public class SoapClientManager {
	private String address;

	public void webServiceConInit(String server, int port, String serviceName, String encoding) throws IOException {
		this.address = server + ":" + port + "/" + serviceName;
	}

	/**
	 * server:port/serviceName, or null before webServiceConInit.
	 */
	public String getAddress() {
		return address;
	}
}
