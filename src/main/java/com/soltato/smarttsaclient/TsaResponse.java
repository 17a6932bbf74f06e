/*
 * Parses a DER-encoded timestamp response into a status code, an error text and a CMS SignedData.
 * Call parse first; until then the getters return status 0, empty text and null. If the first
 * element of the outer sequence is itself a sequence, it is read as a status wrapper; otherwise
 * the whole structure is taken as the SignedData.
 */
package com.soltato.smarttsaclient;

import com.soltato.jcaos.asn1.DERInteger;
import com.soltato.jcaos.asn1.DERSequence;
import com.soltato.jcaos.asn1.DERUTF8String;
import com.soltato.jcaos.cms.SignedData;

import java.io.IOException;

/**
 * TSA Response
 */
public final class TsaResponse {

	private DERSequence root = null;
	private int status = 0;
	private String statusText = "";
	private SignedData signedData = null;
	
	public final void parse(byte[] data) throws IOException {
		this.root = (DERSequence)DERSequence.fromByteArray(data);
		
		// Response wrapped with a status sequence: { { status, { errorText } }, body }
		if (this.root.getObjectAt(0) instanceof DERSequence) {
			DERSequence status = (DERSequence)this.root.getObjectAt(0);
			
			this.status = ((DERInteger)status.getObjectAt(0)).getValue().intValue();
			// A nonzero status stops parsing here, so getSignedData stays null and only the error
			// text is set.
			if (this.status != 0) {
				DERSequence errorMsg = (DERSequence)status.getObjectAt(1);
				this.statusText = ((DERUTF8String)errorMsg.getObjectAt(0)).getString();
				
				return;
			}
			
			DERSequence body = (DERSequence)this.root.getObjectAt(1);
			
			this.signedData = SignedData.getInstance(body.getDEREncoded());
		}
		else {
			// With no wrapper, the root sequence is re-encoded and read as the SignedData itself.
			this.signedData = SignedData.getInstance(this.root.getEncoded());
		}
	}

	public final int getStatus() {
		return status;
	}

	public final String getStatusText() {
		return statusText;
	}

	public final SignedData getSignedData() {
		return signedData;
	}
	
}
