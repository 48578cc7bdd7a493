/*
 * Console logging helpers: msg prints a line, and printError prints an exception, walking the
 * whole chain for SQLExceptions, and then adds a one-line summary.
 */
package iub.com.core;

import java.sql.SQLException;

public final class PrintS {
	
	private PrintS() {}
	
	public static void msg(String msg) {
		System.out.println(msg);
	}
	
	public static void printError(Throwable ex) {
		if(ex instanceof SQLException)
			SQLExceptionPrint((SQLException)ex);
		else 
			ex.printStackTrace();
		msg("Error: "+ex.toString()+"\n");
	}
	public static void SQLExceptionPrint(SQLException sqe) {
		while(sqe != null){
			msg("\n---SQLException Caught---\n");
			msg("SQLState: "+sqe.getSQLState());
			msg("Severity: "+sqe.getErrorCode());
			msg("Message: "+sqe.getMessage());
			sqe.printStackTrace();
			// Follows the chained exceptions until none is left.
			sqe = sqe.getNextException();
		}
		
	}
}
