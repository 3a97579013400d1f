/*
 * Prints a fixed version string to standard output when run.
 */
package air.com.edt.ss.coursemanager.android;

public class GetVersionCode {
	public static void main(String[] args) {
		String version = "3.1.42";
		System.out.println(version);
	}
}
