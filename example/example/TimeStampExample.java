package example;

import com.soltato.smarttsaclient.TimeCertProcess;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A caller of the library: requests a time-stamp token for a file, saves it beside the file as
 * FILE.tst, prints its fields and verifies it against the file.
 *
 * java example.TimeStampExample TSA_URL FILE
 */
public class TimeStampExample {

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: TimeStampExample TSA_URL FILE");
			System.exit(2);
		}
		TimeCertProcess tsa = new TimeCertProcess();
		tsa.setUrlString(args[0]);
		InputStream data = new FileInputStream(args[1]);
		try {
			tsa.setData(data);
			tsa.Start();
		} finally {
			data.close();
		}
		byte[] token = tsa.getResMessage();
		OutputStream out = new FileOutputStream(args[1] + ".tst");
		try {
			out.write(token);
		} finally {
			out.close();
		}
		System.out.println("token saved as " + args[1] + ".tst");

		tsa.Parse(token);
		System.out.println("serial number  : " + tsa.getSerialNumber());
		System.out.println("time           : " + tsa.getGenTimeStr());
		System.out.println("policy         : " + tsa.getTstPolicy());
		System.out.println("hash algorithm : " + tsa.getHashAlg());
		System.out.println("TSA            : " + tsa.getTSA());

		InputStream content = new FileInputStream(args[1]);
		boolean good;
		try {
			good = tsa.Verify(content, token);
		} finally {
			content.close();
		}
		System.out.println(good ? "verified: the token matches the file" : "NOT verified: " + tsa.getErrorMsg());
		if (!good)
			System.exit(1);
	}
}
