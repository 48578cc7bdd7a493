package iub.com.core;

import java.util.Properties;

import org.apache.derby.authentication.UserAuthenticator;

// The class that derby.authentication.provider names: Derby calls it for every connection
public class CloudScapeAuthenticator implements UserAuthenticator {

	public boolean authenticateUser(String userName,
									String userPassword,
									String databaseName,
									Properties info) {
		try {
			return new CloudScapeInst(userName, userPassword, databaseName, info).isAuthenticated();
		} catch (Exception E) {
			PrintS.printError(E);
			return false;
		}
	}
}
