/*
 * Authenticates a user against user, membership, rights, role and access-type tables in the IUB
 * schema of an embedded Derby database named ACL, then grants a granted user a Derby login and a
 * place in the full-access or read-only user list. One static connection, opened by conEstablish
 * only while it is null, is shared by every instance. The four-argument constructor fills the
 * schema into the queries and calls run in the same thread; run locks the class and calls
 * CheckAccess. CheckAccess checks the password, calls getAccessLevel, then setAccess (which calls
 * cleanUp first), and finally executeStatements, after which isAuthenticated reports the result.
 */
package iub.com.core;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.derby.jdbc.EmbeddedDataSource;

public class CloudScapeInst implements Runnable {
    
    /**
     * Replaced with a new data source on every conEstablish call.
     */
    private static  EmbeddedDataSource ds;
    
    private static Connection conn = null;
    
    /**
     * Counts connection attempts for the log line; incremented on each conEstablish call, whether
     * or not the connection succeeds.
     */
    public static  int count = 1;
    

    private final String schema = "IUB"; // Looks up all tables in this schema
    /**
     * The leading and trailing spaces let these be concatenated straight after CALL or VALUES and
     * before the argument list.
     */
    private final String       SYSUTIL_SET   =" SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY ";
    private final String       SYSUTIL_GET   =" SYSCS_UTIL.SYSCS_GET_DATABASE_PROPERTY ";
    /**
     * getAccessLevel returns one of these two property names as the level, so setAccess can use
     * the level directly as the property key.
     */
    private final String derbyFull = "derby.database.fullAccessUsers";
    private final String derbyRead = "derby.database.readOnlyAccessUsers";
    
    private static String   passwordQuery = 
            "select PWDSHA from " + "_SCHEMA_" + 
            ".users where upper(userid)= ? ";
    /**
     * Walks user to memberships to groups to rights to roles to access types; min() makes this
     * return a single row, holding null when nothing matches.
     */
    private static String   accessLevelQuery   =  "select min(seltext) from " + "_SCHEMA_" +
                                ".accesstype where accesstypekey in" + "(select accesstypekey from " + "_SCHEMA_" + ".role where rolekey in" +
                                " (select rolekey from " + "_SCHEMA_" + ".rights where groupkey in" +
                                "(select groupkey from " + "_SCHEMA_" + ".memberships where userkey in" +
                                " (select userkey from " + "_SCHEMA_" + ".Users where upper(userid) = ? ))))";
    
    
    private static String   ACLDB = "ACL";
    private static String  adminUser = "user";
    private static  String adminPass = "CHANGE_ME";
    
    private  boolean available = false;
    private boolean login = false;
    
    private String userName;
    private String userPassword;
    private String databaseName;
    private Properties            info;
    
    
    /**
     * Only makes sure the shared connection exists; login stays false.
     */
    public CloudScapeInst() {
        if(conn == null)
            conn = conEstablish();
        
    }
    
     public CloudScapeInst(String user, 
                          String userPassword, 
                          String databaseName,
                          Properties info) throws Exception {
         
         // These fields are static, so the first construction replaces the placeholder and later
         // calls find nothing left to replace.
         passwordQuery = passwordQuery.replaceAll("_SCHEMA_",schema);
         accessLevelQuery = accessLevelQuery.replaceAll("_SCHEMA_",schema);
         
         // Upper-cased to match upper(userid) in both queries.
         this.userName = user.toUpperCase();
         this.userPassword = userPassword;
         this.databaseName = databaseName;
         this.info = info;
         
         if(conn == null){
         conn = conEstablish();
         }
         
         // Runs synchronously, so isAuthenticated is already settled when the constructor returns.
         run();
     } 
    
    /**
     * Returns null if the connection fails; the exception is printed, and the next constructor
     * tries again because conn is still null.
     */
    static Connection conEstablish() {
        
        Connection conn = null;
        
        try{
        	PrintS.msg("Establishing Connection " + count);
        	count++;
        	ds = new EmbeddedDataSource();
        	ds.setDatabaseName(ACLDB);
        	conn = ds.getConnection(adminUser,adminPass);
        	conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        	
        }catch(Exception E){
        	E.printStackTrace();
        }
        return conn;
    }
    
    public synchronized void run() {
        
        try {
            // The class lock serialises CheckAccess across instances, which share one connection
            // and database-wide properties.
            synchronized (CloudScapeInst.class) {
            	login = CheckAccess();
            }
        } catch (Exception E) {
            E.printStackTrace();
        }
    }
    
    public synchronized boolean isAuthenticated() {
         return login;
    }
    
    private boolean CheckAccess() 
            throws SQLException ,Exception {
        
        PreparedStatement passwordStat = null;
        ResultSet passwords = null;
        PrintS.msg("Logging in User: " + userName);
        passwordStat = conn.prepareStatement(passwordQuery,
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        passwordStat.setString(1,userName);
        passwords = passwordStat.executeQuery();
        // On a scroll-insensitive set, moving to the last row and reading its number gives the row
        // count, which is 0 for an empty result.
        passwords.last();
        int rows = passwords.getRow();
        if (rows == 0) {
            login = false;
            PrintS.msg("No Such User listed in the ACL");
        } else {
            PrintS.msg("Checking Password ...");
            // Any matching row grants the password check; trim drops padding around the stored
            // value.
            for (int i = 1; i <= rows; i++) {
                passwords.absolute(i);
                if (passwords.getString(1).trim().equals(userPassword)) {
                    login = true;
                }
            }
            if (!login)
                PrintS.msg("Password mismatch");
            else {
                // Reset so that login ends true only if the access level also allows it.
                login = false;
                String level = getAccessLevel(userName); 
                if(level.equalsIgnoreCase("NoAccess")){
                    login = false;
                }else {
                	setAccess(userName,userPassword,databaseName,level);
                	login = true;
                }
            }
        }
        passwordStat.close();
        if(login) {
        	executeStatements(info);
        }
        PrintS.msg("Access to Database [" + databaseName + "] for " + userName +
                  " has been -" + (login ? "Granted" : "Denied") + "-");
        
        this.available = true;
        return login;
    }
    
    /**
     * Takes the first character of the single min(seltext) value: 'F' selects the full-access
     * list, 'R' the read-only list, and anything else or null leaves "NoAccess". For example
     * "Read" gives derbyRead.
     */
    private synchronized String getAccessLevel(String userName) throws SQLException {
    
    	PreparedStatement stat = null;
        ResultSet set = null;
        stat = conn.prepareStatement(accessLevelQuery,
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        stat.setString(1,userName);
        
        String level = "NoAccess";
        
        set = stat.executeQuery();
        set.last();
        int access = set.getRow();
        if(access != 0) {
        	for(int i = 1; i <= access; i++) {
        		set.absolute(i);
        		if(set.getString(1) != null) {
	        		switch(set.getString(1).charAt(0)) {
	            	case 'F': level = derbyFull; break;
	            	case 'R': level = derbyRead; break;
	            	default : break;
	            	}
        		}
        	}
        }
        
        set.close();
        stat.close();
        return level;
        
    }  
    
    // Sets a Derby database property with the key and value bound as parameters
    private void setDatabaseProperty(String key, String value) throws SQLException {
    	PreparedStatement call = conn.prepareStatement("CALL"+SYSUTIL_SET+"(?, ?)");
    	call.setString(1, key);
    	call.setString(2, value);
    	call.executeUpdate();
    	call.close();
    }
    
    /**
     * Removes the user from both lists, stores the password as the derby.user.<USER> property,
     * then rewrites the chosen list with the user appended.
     */
    private synchronized boolean setAccess(String user, String pass, 
    									   String database,
    									   String level) throws Exception{
    	
    	boolean success = false;
    	ResultSet result = null;
    	Statement stat = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
    	cleanUp(stat,user,level);
		setDatabaseProperty("derby.user."+user, pass);
    		
    	result = stat.executeQuery("VALUES"+ SYSUTIL_GET+"('"+level+"')");
    	
    	String users = "";
    	
    	while(result.next()) {
    		// Deletes the name as a whole word, trims commas at the ends, then collapses comma
    		// runs; for BOB, "A,BOB,,C" becomes "A,,,C" and then "A,C". cleanUp has just given
    		// this property a non-empty value.
    		users = result.getString(1).replaceAll("\\b"+Pattern.quote(user)+"\\b","")
    		   					   .replaceAll("^\\,+|\\,+$", "")
    		   					   .replaceAll(",{2,}", ",");
    	}
        // For example "A,C" becomes "A,C,BOB"; a list holding only the placeholder becomes
        // "FullAccess,BOB".
        setDatabaseProperty(level, users+","+user);
    	result = stat.executeQuery("VALUES"+ SYSUTIL_GET+"('"+level+"')");
    	
    	while(result.next()) {
    		String derby = result.getString(1).replaceAll(Pattern.quote(user),"");
    	}
    	
    	result.close();
    	stat.close();
    	
    	return success;
    }
    
    /**
     * Strips the user from both access lists so that setAccess can add them to exactly one.
     */
    private synchronized void cleanUp(Statement stat, String user, String level) throws Exception {
    	ResultSet ro = null;
    	ResultSet fa = null;
    	String full = "";
    	String derby = derbyFull;
    	fa = stat.executeQuery("VALUES "+SYSUTIL_GET+"('"+derby+"')");
    	
    	while(fa.next()){
    		if(fa.getString(1) != null) {
    			full = fa.getString(1).replaceAll("\\b"+Pattern.quote(user)+"\\b","")
				   .replaceAll("^\\,+|\\,+$", "")
				   .replaceAll(",{2,}", ",");     		
    		}
    	}
    	// An emptied list gets the placeholder "FullAccess" rather than an empty string; for
    	// example "BOB" becomes "" and then "FullAccess".
    	if(full.length() == 0)
    		setDatabaseProperty(derby, "FullAccess");
    	else 
        setDatabaseProperty(derby, full);
    	String read = "";
    	derby = derbyRead;
    	ro = stat.executeQuery("VALUES" +SYSUTIL_GET+"('"+derby+"')");
    	
    	while(ro.next()) {
    		if(ro.getString(1) != null) {
    		read = ro.getString(1).replaceAll("\\b"+Pattern.quote(user)+"\\b","")
    		   .replaceAll("^\\,+|\\,+$", "")
    		   .replaceAll(",{2,}", ",");
    		}
    	}
    	// Same placeholder rule for the read-only list, using "ReadAccess".
    	if(read.length() == 0)
    		setDatabaseProperty(derby, "ReadAccess");
    	else
    	setDatabaseProperty(derby, read);
    	
    	ro.close();
    	
    }
    
    /**
     * Runs after a granted login. ACLEX holds statements separated by ";" or "__", with a single
     * "_" standing for a space. DROPDB is read only when ACLEX is absent.
     */
    private synchronized void executeStatements(Properties info) throws Exception{
    	if(info.containsKey("ACLEX")) {
    	    // "__" is turned into ";" before the single-underscore replacement, so doubled
    	    // underscores split statements and never become spaces; for example
    	    // "create_table_t(a_int)__drop_table_u" gives two statements.
    	    StringTokenizer st = new StringTokenizer(info.getProperty("ACLEX").replaceAll("__",";"),";");
    	    String temp;
    	    
    	    while(st.hasMoreTokens()){
    	        temp = st.nextToken().replaceAll("_"," ");
    	        // Statements starting with select are skipped because executeUpdate is used. A
    	        // token shorter than six characters after trimming makes substring throw, which
    	        // ends the loop and reaches run's catch.
    	        if(!"select".equals(temp.trim().substring(0,6).toLowerCase().trim())) {
    	    	System.out.println(temp);
    	    	PreparedStatement stat = conn.prepareStatement(temp);
    	    	stat.executeUpdate();
    	    	stat.close();
    	        }
    	    }
    	}else if (info.containsKey("DROPDB")) {
    		String command = info.getProperty("DROPDB");
    	    System.out.println("DROP DATABASE COMMAND ENCOUNTERED !");
    	    // only a folder inside the server's home folder, where Derby keeps its databases
    	    File home = new File(System.getProperty("derby.system.home", System.getProperty("user.dir"))).getCanonicalFile();
    	    // Canonical paths remove ".." and links before the prefix check; "db1" resolves under
    	    // home and is deleted, while "../x" falls outside and is ignored.
    	    File dir = home.toPath().resolve(command).toFile().getCanonicalFile();
    	    if(dir.toPath().startsWith(home.toPath()) && !dir.equals(home))
    	    	deleteDir(dir);
    	}
    }
    
    /**
     * Deletes files, recurses into subfolders, then deletes the folder itself. It returns false as
     * soon as a file cannot be deleted, and false for a folder that does not exist.
     */
    private synchronized boolean deleteDir(File dir) {
    	if(dir.exists()) {
	    	File[] files = dir.listFiles();
	    	for(int i = 0; i < files.length; i++) {
	    		if(files[i].isDirectory()){
	    			System.out.println("Deleting contents of : "+files[i]);
	    			deleteDir(files[i]); 		
	    		} else {
	    			if(!files[i].delete())
	    				return false; 
	    		}
	    	}
    	}else { 
    		System.out.println("No Such Directory : " +dir.getName());
    	}
    	return dir.delete();
    }
}
