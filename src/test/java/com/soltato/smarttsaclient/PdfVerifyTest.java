/*
 * Builds a one-page PDF whose signature dictionary holds an RFC 3161 time-stamp over its byte
 * ranges, and checks that verifyPDF accepts it from bytes and from a file, and with a classic or a
 * stream cross-reference. Changing one covered byte must fail the hash check, and bytes that are
 * no PDF must give 2109.
 */
package com.soltato.smarttsaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

/** J13: a time-stamp inside a PDF. */
public class PdfVerifyTest {
	private static byte[] pdf;

	/** The PDF with a classic cross-reference table, or with a cross-reference stream that lists free objects. */
	private static String pdf(String byteRange, String contents, int freeObjects) {
		// Objects 1 to 5 in order; every character is one byte in ISO-8859-1, so text.length() is
		// also the byte offset of the next object.
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Annots [4 0 R] >>",
				"<< /Type /Annot /Subtype /Widget /FT /Sig /T (Signature) /Rect [50 700 250 760] /V 5 0 R >>",
				"<< /Type /Sig /SubFilter /ETSI.RFC3161 /ByteRange " + byteRange + " /Contents <" + contents + "> >>" };
		StringBuilder text = new StringBuilder("%PDF-1.4\n");
		// The classic table lists 6 entries: free object 0 followed by objects 1 to 5.
		StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		ByteArrayOutputStream entries = new ByteArrayOutputStream();
		// The first stream entry is all zeros: object 0, type 0, free.
		entries.write(new byte[5], 0, 5);
		// The loop runs once more than there are objects, so its last pass records the offset of
		// object 6, the cross-reference stream itself, and then stops.
		for (int i = 0; i <= objects.length; i++) {
			int offset = text.length();
			// Each entry follows /W [1 3 1]: type 1, a three-byte offset and generation 0.
			entries.write(new byte[] { 1, (byte) (offset >> 16), (byte) (offset >> 8), (byte) offset, 0 }, 0, 5);
			if (i == objects.length)
				break;
			xref.append(String.format("%010d 00000 n \n", offset));
			text.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		// When freeObjects is 0, start is the offset of the xref table; otherwise it is the offset
		// of object 6, which matches the last recorded entry.
		int start = text.length();
		if (freeObjects == 0)
			return text.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start)
					.append("\n%%EOF\n").toString();
		// Extra all-zero entries are free objects, and /Size counts objects 0 to 6 plus these.
		entries.write(new byte[5 * freeObjects], 0, 5 * freeObjects);
		Deflater deflater = new Deflater();
		deflater.setInput(entries.toByteArray());
		deflater.finish();
		// Zeros and small offsets deflate smaller than their input, so 64 spare bytes leave enough
		// room, and the array is cut to the length deflate returns.
		byte[] stream = new byte[entries.size() + 64];
		stream = Arrays.copyOf(stream, deflater.deflate(stream));
		return text.append("6 0 obj\n<< /Type /XRef /Size ").append(7 + freeObjects)
				.append(" /W [1 3 1] /Root 1 0 R /Filter /FlateDecode /Length ").append(stream.length)
				.append(" >>\nstream\n").append(new String(stream, StandardCharsets.ISO_8859_1))
				.append("\nendstream\nendobj\nstartxref\n").append(start).append("\n%%EOF\n").toString();
	}

	private static String byteRange(int a, int b, int c) {
		// Each number is left-aligned and padded to ten places, so rewriting the range with real
		// values keeps the text length and every computed offset unchanged.
		return String.format("[0 %-10d %-10d %-10d]", a, b, c);
	}

	@BeforeClass
	public static void sign() throws Exception {
		pdf = sign(0);
	}

	private static byte[] sign(int freeObjects) throws Exception {
		// 16384 hex digits reserve 8192 bytes for the token; its hex form must fit inside them.
		char[] zeros = new char[16384];
		Arrays.fill(zeros, '0');
		String unsigned = pdf(byteRange(0, 0, 0), new String(zeros), freeObjects);
		// a points at the opening '<' and b just past the closing '>', so the two ranges are [0,
		// a) and [b, end) and the hex string is excluded.
		int a = unsigned.indexOf("/Contents <") + "/Contents ".length();
		int b = unsigned.indexOf('>', a) + 1;
		// The PDF is built a second time with the real ranges, which works only because byteRange
		// keeps the same width.
		byte[] bytes = pdf(byteRange(a, b, unsigned.length() - b), new String(zeros), freeObjects)
				.getBytes(StandardCharsets.ISO_8859_1);

		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		// Exactly the bytes the ranges cover are hashed, and only the digest is sent through
		// setHashedData.
		signed.write(bytes, 0, a);
		signed.write(bytes, b, bytes.length - b);
		TimeCertProcess tsa = new TimeCertProcess();
		tsa.setUrlString(StandIn.http());
		tsa.setHashedData(StandIn.sha256(signed.toByteArray()));
		tsa.Start();
		byte[] token = Hex.encode(tsa.getResMessage());
		// Writing after '<' overwrites zeros in place, so the length and both ranges remain valid,
		// and unused zeros stay as padding.
		System.arraycopy(token, 0, bytes, a + 1, token.length);
		return bytes;
	}

	@Test
	public void verifiesTheTimeStampInsideThePdf() throws Exception {
		TimeCertProcess tsa = new TimeCertProcess();
		assertTrue(tsa.getErrorMsg(), tsa.verifyPDF(pdf));
		assertTrue(tsa.VerifyCertificate(true));
		// The widget Rect is [50 700 250 760] on an 842-high page: X is the left edge, 50, and Y
		// is measured from the top, 842 - 760 = 82.
		assertEquals(50, tsa.getImageXPos());
		assertEquals(82, tsa.getImageYPos());

		File file = File.createTempFile("signed", ".pdf");
		file.deleteOnExit();
		Files.write(file.toPath(), pdf);
		assertTrue(new TimeCertProcess().verifyPDF(file.getPath()));

		// a cross-reference stream of 210 five-byte entries inflates to more than 1024 bytes
		assertTrue(new TimeCertProcess().verifyPDF(sign(203)));
	}

	@Test
	public void refusesAChangedPdfAndBytesThatAreNoPdf() {
		byte[] changed = pdf.clone();
		// Catalog lies inside the first range, and the string index equals the byte index in
		// ISO-8859-1, so the covered hash no longer matches.
		changed[new String(pdf, StandardCharsets.ISO_8859_1).indexOf("Catalog")] = 'c';
		TimeCertProcess tsa = new TimeCertProcess();
		assertFalse(tsa.verifyPDF(changed));
		assertTrue(tsa.getErrorMsg(), tsa.getErrorMsg().contains("HASH"));

		assertFalse(tsa.verifyPDF(new byte[100]));
		assertEquals(2109, tsa.getErr());
	}
}
