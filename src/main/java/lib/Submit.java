/*
 * Builds a multipart/form-data POST body in memory, holding a gzip-compressed, Base64-encoded
 * benchmark export and a query-source field, sends it over an HTTP connection and reads a URL from
 * the reply into redirectUrl. The export passes through a chain of streams: the ExportXml module
 * writes text into a CRC-and-count stream, then a deflater, then Base64. All of these end in one
 * ChunkedOutputStream, which the form text also writes to. Calls must come as initialize, activate
 * (which acquires the export module), then submit; deactivate and destroy close the connection,
 * and destroy also releases the module.
 */
package lib;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

import zlib.DeflateStream;

public final class Submit implements Module
{
	/**
	 * Preallocated and rethrown as the same instances, so callers can tell the two failures apart
	 * with ==; message and trace are fixed at class load and carry no cause.
	 */
	public static final RuntimeException openError = new RuntimeException("Opening connection failed");
	public static final RuntimeException submitError = new RuntimeException("Submitting data failed");

	private SystemInfo context;
	private MIDlet midlet;

	private String url;
	/**
	 * Set by submit from the server's reply, null when the reply holds no usable URL, and cleared
	 * by deactivate.
	 */
	public String redirectUrl;
	private String exportXmlName;
	private String querySource;
	/**
	 * Acquired from ModulePool in activate and released in destroy; submit needs it set.
	 */
	public ExportXml exportXml;

	private HttpConnection connection;
	private OutputStream outputStream;
	private InputStream inputStream;
	private String boundary = "---------------------------12f54e3b52b3431";
	/**
	 * Holds up to 2048 bytes of the reply; bufferPos is the next unread byte and bufferLength the
	 * number filled, both advanced by readLine.
	 */
	private byte[] buffer;
	private int bufferPos;
	private int bufferLength;

	/**
	 * Starts from the state deactivate leaves; exportXml is still null here, so only the
	 * connection fields and redirectUrl are touched.
	 */
	public Submit()
	{
		deactivate();
	}

	/**
	 * A missing key leaves the matching field null.
	 */
	public final void initialize(final MIDlet midlet, final ConfigFile config, final SystemInfo context)
	{
		url = config.getString("Url", null);

		exportXmlName = config.getString("ExportXml", null);
		querySource = config.getString("QuerySource", null);

		this.context = context;
		this.midlet = midlet;
	}

	public final void destroy()
	{
		deactivate();

		if (exportXml != null)
		{
			ModulePool.releaseModule(exportXml);
			exportXml = null;
		}
	}

	public final void activate()
	{
		exportXml = (ExportXml)ModulePool.acquireModule(midlet, exportXmlName, context, true);
	}

	/**
	 * Needs the full body length up front, because the request declares a fixed content-length
	 * with identity transfer encoding. Any failure becomes openError; a connection opened before
	 * the failure stays in its field until closeConnection.
	 */
	private void openConnection(int length)
	{
		try
		{
			connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Transfer-Encoding", "identity");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			connection.setRequestProperty("content-length", Integer.toString(length));
			outputStream = connection.openOutputStream();
		}
		catch (Throwable e)
		{
			throw openError;
		}
	}

	/**
	 * Works in two phases: the whole body is built in memory first so its length is known for the
	 * header, and only then is the connection opened and the bytes written. A failure to open
	 * gives openError, any other failure submitError.
	 */
	public final void submit()
	{
		/* Gzip deflate support */
		CrcOutputStream crcOutputStream;
		DeflateStream deflateStream;
		Base64OutputStream base64Stream;
		ChunkedOutputStream chunkedOutputStream = new ChunkedOutputStream();

		int count;
		int crc;

		try
		{
			OutputStreamWriter writer = new OutputStreamWriter(chunkedOutputStream, "ISO-8859-1");

			writer.write("--");
			writer.write(boundary);
			writer.write("\r\n");
			writer.write("Content-Disposition: form-data; name=\"benchmark\"; filename=\"benchmark.xml\"");
			writer.write("\r\n");
			writer.write("Content-Type: text/plain; charset=\"ISO-8859-1\"");
			writer.write("\r\n");
			writer.write("\r\n");
			// The writer may buffer, so its text goes out before the encoded bytes.
			writer.flush();

			base64Stream = new Base64OutputStream();
			base64Stream.setOutput(chunkedOutputStream);

			/* gzip header */
			base64Stream.write(0x1F);
			base64Stream.write(0x8B);
			base64Stream.write(8);
			base64Stream.write(0);
			base64Stream.write(0);
			base64Stream.write(0);
			base64Stream.write(0);
			base64Stream.write(0);
			base64Stream.write(0);
			base64Stream.write(255);

			// Compressed bytes leave only through the Base64 stream, so the form part carries
			// text.
			deflateStream = new DeflateStream();
			deflateStream.configure(false, 15, 8);
			deflateStream.setOutput(base64Stream);

			// Sits before the deflater, so the count and CRC it keeps cover the uncompressed
			// export bytes that the footer needs.
			crcOutputStream = new CrcOutputStream();
			// Registers this user of the shared CRC table, building it on first use.
			CrcOutputStream.acquire();
			crcOutputStream.setOutput(deflateStream);
			exportXml.open(crcOutputStream, "ISO-8859-1");
			exportXml.exportBenchmark();

			/* ensure the data is written */
			exportXml.close();
			// Read before closing so the totals cover the whole export; the CRC is complemented
			// once at the end as the footer expects.
			count = crcOutputStream.count;
			crc = ~crcOutputStream.crc;
			crcOutputStream.close();
			// Closing the deflater finishes the compressed data before the footer bytes follow it
			// through the Base64 stream.
			deflateStream.close();

			/* gzip footer */
			base64Stream.write(crc);
			base64Stream.write(crc >>> 8);
			base64Stream.write(crc >>> 16);
			base64Stream.write(crc >>> 24);
			base64Stream.write(count);
			base64Stream.write(count >>> 8);
			base64Stream.write(count >>> 16);
			base64Stream.write(count >>> 24);
			// Closed before the writer resumes, so all Base64 output lands ahead of the next
			// boundary in the shared stream.
			base64Stream.close();

			writer.write("--");
			writer.write(boundary);
			writer.write("\r\n");
			writer.write("Content-Disposition: form-data; name=\"querysource\"");
			writer.write("\r\n");
			writer.write("Content-Type: text/plain; charset=\"ISO-8859-1\"");
			writer.write("\r\n");
			writer.write("\r\n");
			// A null QuerySource setting throws here and surfaces as submitError.
			writer.write(querySource);
			writer.write("\r\n");

			// The closing boundary carries a trailing -- to end the multipart body.
			writer.write("--");
			writer.write(boundary);
			writer.write("--");
			writer.write("\r\n");

			writer.flush();
			writer.close();
			chunkedOutputStream.flush();
		}
		catch (Throwable e)
		{
			throw submitError;
		}

		// Taken before opening so openConnection can declare their exact length.
		byte[] b = chunkedOutputStream.toByteArray();
		openConnection(b.length);
		chunkedOutputStream.dispose();

		try
		{
			outputStream.write(b);

			int responseCode;
			// Only 100 or 200 counts as success; any other code ends as submitError.
			if ((responseCode = connection.getResponseCode()) != 100 && responseCode != HttpConnection.HTTP_OK)
			{
				throw new IOException("HTTP response code: " + responseCode);
			}

			connection.getType();
			connection.getLength();

			inputStream = connection.openInputStream();
			// The reply decides redirectUrl, which may be null; an exception while parsing it also
			// ends as submitError.
			redirectUrl = readResponseUrl();
			closeConnection();

		}
		catch (Throwable e)
		{
			throw submitError;
		}
	}

	/**
	 * Returns the next line from buffer, starting at its first ASCII letter: bytes before that
	 * letter are dropped, and if a newline comes first the line is empty and consumed. A CR before
	 * the newline is cut, and a line with no newline runs to the end of the data. For bytes space,
	 * space, CR, LF, "ok", CR, LF the first call returns "" and the second "ok". A call at the end
	 * of the data throws, which is how the loops in readResponseUrl stop on a short reply.
	 */
	private String readLine(boolean skipInvalidCharacters) throws UnsupportedEncodingException, IOException
	{
		int ch;

		// A response used up before the line it looks for is not a valid answer.
		if (bufferPos >= bufferLength)
		{
			throw new IOException("end of response");
		}

		int startPos = bufferPos;
		int endPos = -1;

		for (int i = bufferPos; i < bufferLength; i++)
		{
			ch = buffer[i] & 0xFF;

			if ((ch >= 0x41 && ch <= 0x5A) || (ch >= 0x61 && ch <= 0x7a))
			{
				startPos = i;
				break;
			}
			else if (ch == '\n')
			{
				bufferPos = i + 1;
				return "";
			}
		}

		for (int i = startPos; i < bufferLength; i++)
		{
			ch = buffer[i] & 0xFF;

			if (skipInvalidCharacters && (ch <= ' ' || ch >= 0x80))
			{
				endPos = i;
				break;
			}
			else if (ch == '\n')
			{

				if (i > bufferPos && buffer[i - 1] == '\r')
				{
					endPos = i - 1;
					bufferPos = i + 1;
				}
				if (endPos == -1)
				{
					endPos = i;
				}
				bufferPos = i + 1;
				break;
			}
		}
		if (endPos < 0)
		{
			endPos = bufferLength;
			bufferPos = bufferLength;
		}

		int strSize = endPos - startPos;
		// ISO-8859-1 maps each byte to one char, so strSize bytes fill the array exactly.
		InputStreamReader r = new InputStreamReader(new ByteArrayInputStream(buffer, startPos, strSize), "ISO-8859-1");
		char[] str = new char[strSize];
		r.read(str, 0, strSize);
		return new String(str);
	}

	private String readResponseUrl() throws IOException
	{
		buffer = new byte[2048];
		bufferPos = 0;
		bufferLength = 0;
		int next = 0;

		while (bufferLength < buffer.length && (next = inputStream.read()) != -1)
		{
			buffer[bufferLength++] = (byte)next;
		}

		if (bufferLength == 0)
		{
			return null;
		}

		String line;
		while ((line = readLine(false)).length() == 0);

		if (line.startsWith("HTTP/1.1 200"))
		{
			String str;
			readLine(false);
			while ((str = readLine(false)).length() > 0);
			while ((str = readLine(false)).length() == 0);

			if (str.length() < 8)
			{
				return null;
			}

			if (str.regionMatches(false, 0, "http://", 0, 7) || str.regionMatches(false, 0, "https://", 0, 8))
			{
				return str;
			}
		}
		else if (line.startsWith("HTTP/"))
		{
			return null;
		}
		else
		{
			return line;
		}

		return null;
	}

	/**
	 * Closes and clears each resource in turn; the first exception stops it and returns false,
	 * leaving the later fields set.
	 */
	private boolean closeConnection()
	{
		try
		{
			if (outputStream != null)
			{
				outputStream.close();
				outputStream = null;
			}
			if (connection != null)
			{
				connection.close();
				connection = null;
			}
			// Closed after the connection, so the host ends its socket rather than keeping it for
			// reuse.
			if (inputStream != null)
			{
				inputStream.close();
				inputStream = null;
			}
		}
		catch (Throwable e)
		{
			return false;
		}

		return true;
	}

	/**
	 * Keeps exportXml acquired and only deactivates it, unlike destroy, which releases it.
	 */
	public final void deactivate()
	{
		closeConnection();
		redirectUrl = null;
		if (exportXml != null)
		{
			exportXml.deactivate();
		}
	}
}
