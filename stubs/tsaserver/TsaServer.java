/*
 * Stand-in for the TSA server, which is not to be had here. It really issues RFC 3161 time-stamp
 * tokens and time-confirmation (ARC) certificates with BouncyCastle, every answer computed from
 * the request, on 127.0.0.1 only:
 *   HTTP and HTTPS, POST on any path: a TimeStampReq, a CMS SignedData wrapping one (a signed
 *     request, verified), an ARC certificate request (answered with a SignedData of content type
 *     1.2.410.200032.2.2 and a tsaUid header), or the form strHash=HEX&strCorp=CODE&end=0
 *     (answered with a ResultCode header, and ResultDescription where it is not 0);
 *   TCP, plain framing: 4-byte length, ContentsList [ContentsList of name=value, request];
 *     answer 4-byte length, ContentsList [decimal code, TimeStampResp or error text];
 *   TCP, mode-6 framing: 4-byte length n+1, a zero byte, the request; answer in the same frame.
 * A request it can't grant is answered with a rejecting TimeStampResp that carries a status text.
 * At start it makes a self-signed TSA certificate and a TLS certificate for localhost and
 * 127.0.0.1, and writes both into a JKS trust store file (no password is needed to read it).
 *
 * java tsaserver.TsaServer HTTP_PORT HTTPS_PORT TCP_PORT FRAMED_PORT TRUSTSTORE [POLICY ...]
 * Port 0 takes any free port; it prints the ports it bound. Without policies it grants those of
 * TimeCertProcess's issuer map and the one makeRequst writes; the first one is its default.
 */
package tsaserver;

import com.soltato.jcaos.arcCert.ARCCertInfo;
import com.soltato.jcaos.arcCert.ARCCertRequest;
import com.soltato.jcaos.arcCert.ARCCertResponse;
import com.soltato.jcaos.arcCert.HashedDataInfo;
import com.soltato.jcaos.cms.SignedData;
import com.soltato.smarttsaclient.util.ContentsList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTF8String;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.Streams;

public final class TsaServer {
	private static final String ARC_CONTENT_TYPE = "1.2.410.200032.2.2";
	private static final String[] DEFAULT_POLICIES = { "1.2.840.113549.1.1.11", "1.2.410.200043.1.1.7",
			"1.2.410.200032.1.14", "1.2.410.100001.2.1.7.2", "1.2.410.200004.2.1", "2.5.29.32.0" };
	private static final char[] STORE_PASSWORD = "changeit".toCharArray();

	public final int httpPort, httpsPort, tcpPort, framedPort;
	private final Set<ASN1ObjectIdentifier> policies = new HashSet<ASN1ObjectIdentifier>();
	private final X509Certificate tsaCertificate;
	private final SignerInfoGenerator signer;
	private final TimeStampResponseGenerator responses;
	private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

	public TsaServer(int httpPort, int httpsPort, int tcpPort, int framedPort, String trustStore, String... policies)
			throws Exception {
		if (policies.length == 0)
			policies = DEFAULT_POLICIES;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair key = generator.generateKeyPair();
		tsaCertificate = certificate(key, "CN=TSA stand-in, O=smarttsaclient", false);
		X509Certificate tlsCertificate = certificate(key, "CN=localhost, O=smarttsaclient", true);

		KeyStore store = KeyStore.getInstance("JKS");
		store.load(null, null);
		store.setCertificateEntry("tsa", tsaCertificate);
		store.setCertificateEntry("tls", tlsCertificate);
		FileOutputStream out = new FileOutputStream(trustStore);
		try {
			store.store(out, STORE_PASSWORD);
		} finally {
			out.close();
		}

		signer = new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key.getPrivate(), tsaCertificate);
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(signer, new JcaDigestCalculatorProviderBuilder()
				.build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), new ASN1ObjectIdentifier(policies[0]));
		tokens.addCertificates(new JcaCertStore(Collections.singletonList(tsaCertificate)));
		tokens.setTSA(new GeneralName(X500Name.getInstance(tsaCertificate.getSubjectX500Principal().getEncoded())));
		for (String policy : policies)
			this.policies.add(new ASN1ObjectIdentifier(policy));
		responses = new TimeStampResponseGenerator(tokens, new HashSet<ASN1ObjectIdentifier>(Arrays.asList(
				OIWObjectIdentifiers.idSHA1, NISTObjectIdentifiers.id_sha256, NISTObjectIdentifiers.id_sha512)), this.policies);

		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
		KeyStore keys = KeyStore.getInstance("JKS");
		keys.load(null, null);
		keys.setKeyEntry("tls", key.getPrivate(), STORE_PASSWORD, new Certificate[] { tlsCertificate });
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, STORE_PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", this::handle);
			server.start();
		}
		this.httpPort = http.getAddress().getPort();
		this.httpsPort = https.getAddress().getPort();
		this.tcpPort = serveTcp(new ServerSocket(tcpPort, 50, loopback), false);
		this.framedPort = serveTcp(new ServerSocket(framedPort, 50, loopback), true);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 5) {
			System.err.println("usage: TsaServer HTTP_PORT HTTPS_PORT TCP_PORT FRAMED_PORT TRUSTSTORE [POLICY ...]");
			System.exit(2);
		}
		TsaServer server = new TsaServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
				Integer.parseInt(args[2]), Integer.parseInt(args[3]), args[4], Arrays.copyOfRange(args, 5, args.length));
		System.out.println("http " + server.httpPort + "\nhttps " + server.httpsPort + "\ntcp " + server.tcpPort
				+ "\nframed " + server.framedPort + "\ntrust store " + args[4]);
	}

	private static X509Certificate certificate(KeyPair key, String dn, boolean tls) throws Exception {
		X500Name name = new X500Name(dn);
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
				new Date(now - 3600000L), new Date(now + 365L * 86400000L), name, key.getPublic());
		if (tls)
			builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
					new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1") }));
		else
			builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
	}

	/**
	 * The answer to one request body; header fields to send go into headers.
	 */
	byte[] answer(byte[] body, Map<String, String> headers) throws IOException, TSPException {
		try {
			String text = new String(body, "ISO-8859-1");
			if (text.startsWith("strHash="))
				return answerHashForm(text, headers);
			ASN1Sequence sequence = ASN1Sequence.getInstance(body);
			if (sequence.getObjectAt(0) instanceof ASN1UTF8String)
				return answerCertificate(ARCCertRequest.getInstance(body), headers);
			if (CMSObjectIdentifiers.signedData.equals(sequence.getObjectAt(0))) {
				SignedData signed = SignedData.getInstance(body);
				signed.verify();
				body = signed.getContent();
			}
			return responses.generate(new TimeStampRequest(body), nextSerial(), new Date()).getEncoded();
		} catch (Exception e) {
			return responses.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badRequest,
					"request refused: " + e.getMessage()).getEncoded();
		}
	}

	private byte[] answerHashForm(String form, Map<String, String> headers) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String field : form.split("&")) {
			String[] pair = field.split("=", 2);
			fields.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
		try {
			byte[] hash = Hex.decode(fields.get("strHash"));
			ASN1ObjectIdentifier algorithm = hash.length == 20 ? OIWObjectIdentifiers.idSHA1
					: hash.length == 32 ? NISTObjectIdentifiers.id_sha256
					: hash.length == 64 ? NISTObjectIdentifiers.id_sha512 : null;
			if (algorithm == null || fields.get("strCorp") == null || fields.get("strCorp").isEmpty())
				throw new IllegalArgumentException("strHash is no SHA1, SHA256 or SHA512 hash, or strCorp is missing");
			TimeStampRequestGenerator request = new TimeStampRequestGenerator();
			request.setCertReq(true);
			byte[] token = responses.generate(request.generate(algorithm, hash), nextSerial(), new Date())
					.getTimeStampToken().getEncoded();
			headers.put("ResultCode", "0");
			return token;
		} catch (Exception e) {
			headers.put("ResultCode", "1");
			headers.put("ResultDescription", String.valueOf(e.getMessage()));
			return new byte[0];
		}
	}

	private byte[] answerCertificate(ARCCertRequest request, Map<String, String> headers) throws Exception {
		for (String policy : request.getPolicies())
			if (!policies.contains(new ASN1ObjectIdentifier(policy)))
				throw new IllegalArgumentException("policy not granted: " + policy);
		HashedDataInfo target = request.getTarget();
		if (MessageDigest.getInstance(target.getHashAlg()).getDigestLength() != target.getHashedData().length)
			throw new IllegalArgumentException("hashed data of the wrong length for " + target.getHashAlg());
		BigInteger serialNumber = nextSerial();
		byte[] response = new ARCCertResponse(new ARCCertInfo(serialNumber, request.getPolicies(), target, new Date(),
				request.getUsageType())).getEncoded();
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(signer);
		generator.addCertificate(new JcaX509CertificateHolder(tsaCertificate));
		headers.put("tsaUid", serialNumber.toString());
		return generator.generate(new CMSProcessableByteArray(new ASN1ObjectIdentifier(ARC_CONTENT_TYPE), response), true)
				.getEncoded();
	}

	private BigInteger nextSerial() {
		return BigInteger.valueOf(serial.incrementAndGet());
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> headers = new HashMap<String, String>();
			byte[] answer = answer(Streams.readAll(exchange.getRequestBody()), headers);
			for (Map.Entry<String, String> header : headers.entrySet())
				exchange.getResponseHeaders().set(header.getKey(), header.getValue());
			exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
			exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
			exchange.getResponseBody().write(answer);
		} catch (TSPException e) {
			throw new IOException(e);
		} finally {
			exchange.close();
		}
	}

	private int serveTcp(final ServerSocket server, final boolean framed) {
		Thread thread = new Thread(() -> {
			while (true) {
				try (Socket socket = server.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					byte[] frame = new byte[in.readInt()];
					in.readFully(frame);
					byte[] answer;
					if (framed) {
						byte[] response = answer(Arrays.copyOfRange(frame, 1, frame.length), new HashMap<String, String>());
						answer = new byte[response.length + 1];
						System.arraycopy(response, 0, answer, 1, response.length);
					} else {
						ContentsList items = new ContentsList();
						try {
							byte[] response = answer(ContentsList.extractItem(frame, 1), new HashMap<String, String>());
							items.add("200".getBytes("UTF-8"));
							items.add(response);
						} catch (Exception e) {
							items = new ContentsList();
							items.add("400".getBytes("UTF-8"));
							items.add(String.valueOf(e.getMessage()).getBytes("UTF-8"));
						}
						answer = items.build();
					}
					OutputStream out = socket.getOutputStream();
					new DataOutputStream(out).writeInt(answer.length);
					out.write(answer);
				} catch (Exception e) {
					if (server.isClosed())
						return;
				}
			}
		}, (framed ? "framed" : "tcp") + "-" + server.getLocalPort());
		thread.setDaemon(true);
		thread.start();
		return server.getLocalPort();
	}
}
