package com.soltato.smarttsaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

/** J13: a time-stamp inside a PDF with a classic cross-reference table. */
public class PdfVerifyTest {
	private static byte[] pdf;

	private static String pdf(String byteRange, String contents) {
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Annots [4 0 R] >>",
				"<< /Type /Annot /Subtype /Widget /FT /Sig /T (Signature) /Rect [50 700 250 760] /V 5 0 R >>",
				"<< /Type /Sig /SubFilter /ETSI.RFC3161 /ByteRange " + byteRange + " /Contents <" + contents + "> >>" };
		StringBuilder text = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", text.length()));
			text.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = text.length();
		return text.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start)
				.append("\n%%EOF\n").toString();
	}

	private static String byteRange(int a, int b, int c) {
		return String.format("[0 %-10d %-10d %-10d]", a, b, c);
	}

	@BeforeClass
	public static void sign() throws Exception {
		char[] zeros = new char[16384];
		java.util.Arrays.fill(zeros, '0');
		String unsigned = pdf(byteRange(0, 0, 0), new String(zeros));
		int a = unsigned.indexOf("/Contents <") + "/Contents ".length();
		int b = unsigned.indexOf('>', a) + 1;
		byte[] bytes = pdf(byteRange(a, b, unsigned.length() - b), new String(zeros)).getBytes("ISO-8859-1");

		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		signed.write(bytes, 0, a);
		signed.write(bytes, b, bytes.length - b);
		TimeCertProcess tsa = new TimeCertProcess();
		tsa.setUrlString(StandIn.http());
		tsa.setHashedData(StandIn.sha256(signed.toByteArray()));
		tsa.Start();
		byte[] token = Hex.encode(tsa.getResMessage());
		System.arraycopy(token, 0, bytes, a + 1, token.length);
		pdf = bytes;
	}

	@Test
	public void verifiesTheTimeStampInsideThePdf() throws Exception {
		TimeCertProcess tsa = new TimeCertProcess();
		assertTrue(tsa.getErrorMsg(), tsa.verifyPDF(pdf));
		assertTrue(tsa.VerifyCertificate(true));
		assertEquals(50, tsa.getImageXPos());
		assertEquals(82, tsa.getImageYPos());

		File file = File.createTempFile("signed", ".pdf");
		file.deleteOnExit();
		Files.write(file.toPath(), pdf);
		assertTrue(new TimeCertProcess().verifyPDF(file.getPath()));
	}

	@Test
	public void refusesAChangedPdfAndBytesThatAreNoPdf() {
		byte[] changed = pdf.clone();
		changed[new String(pdf, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("Catalog")] = 'c';
		TimeCertProcess tsa = new TimeCertProcess();
		assertFalse(tsa.verifyPDF(changed));
		assertTrue(tsa.getErrorMsg(), tsa.getErrorMsg().contains("HASH"));

		assertFalse(tsa.verifyPDF(new byte[100]));
		assertEquals(2109, tsa.getErr());
	}
}
