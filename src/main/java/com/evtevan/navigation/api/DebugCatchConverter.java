/*
 * Catch-all message converter that says it can read and write any type and any media type, then
 * prints the payload it gets to standard output and throws. Placed last in a RestTemplate's
 * converter list, it is consulted only when every earlier converter declines. The printout shows
 * the raw body that nothing else could map, and the exception stops the call instead of returning
 * an object.
 */
package com.evtevan.navigation.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Type;

import org.apache.commons.io.IOUtils;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.GenericHttpMessageConverter;

/**
 * Last-resort converter that accepts everything and prints the payload it
 * receives; reaching it means no other converter handled the message.
 */
public class DebugCatchConverter extends AbstractHttpMessageConverter<Object> implements
		GenericHttpMessageConverter<Object> {

	public static final java.nio.charset.Charset UTF8_CHARSET = java.nio.charset.Charset
			.forName("UTF-8");

	private ObjectMapper objectMapper = new ObjectMapper();

	public DebugCatchConverter() {

		// Text/html in UTF-8 is the only media type this converter declares. RestTemplate builds
		// the Accept header from the types of converters whose canRead accepts the response class,
		// and canRead here always does.
		super(new MediaType("text", "html", UTF8_CHARSET));

	}

	/**
	 * Generic read path. It reads the whole body as UTF-8 text, prints it, then throws
	 * HttpMessageNotReadableException, so it never returns a value.
	 */
	@Override
	public Object read(Type type, Class<?> contextClass, HttpInputMessage inputMessage)
			throws IOException, org.springframework.http.converter.HttpMessageNotReadableException {

		String content = IOUtils.toString(
				inputMessage.getBody(), "UTF-8");

		System.out.println("DebugCatchConverter read " + content);

		throw new org.springframework.http.converter.HttpMessageNotReadableException(
				"This debug catcher should never be called");
	}

	/**
	 * Class-based read path. It prints the body the same way but throws a plain RuntimeException
	 * instead.
	 */
	@Override
	protected Object readInternal(Class<?> clazz,
			HttpInputMessage inputMessage)
			throws IOException, org.springframework.http.converter.HttpMessageNotReadableException {

		String content = IOUtils.toString(
				inputMessage.getBody(), "UTF-8");

		System.out.println("DebugCatchConverter read " + content);

		throw new RuntimeException("This debug catcher should never be called");
	}

	@Override
	protected boolean supports(Class<?> clazz) {
		// Not reached through the canRead and canWrite overrides below, which answer directly
		// without asking the base class's supports check.
		throw new UnsupportedOperationException();
	}

	@Override
	protected void writeInternal(Object object,
			HttpOutputMessage outputMessage)
			throws IOException, org.springframework.http.converter.HttpMessageNotWritableException {

		System.out.println("DebugCatchConverter write " + object.toString());

		throw new RuntimeException("This debug catcher should never be called");
	}

	/**
	 * Always true, for any type and any media type, including a null one; this is what makes the
	 * converter a catch-all.
	 */
	@Override
	public boolean canRead(Type type, Class<?> contextClass, MediaType mediaType) {
		return true;
	}

	@Override
	public boolean canRead(Class<?> aClass, MediaType mediaType) {
		return true;
	}

	@Override
	public boolean canWrite(Class<?> aClass, MediaType mediaType) {
		return true;
	}

	@Override
	public boolean canWrite(Type type, Class<?> clazz, MediaType mediaType) {
		return true;
	}

	/**
	 * Ignores the type and content type and goes straight to writeInternal, which prints the
	 * object and throws.
	 */
	@Override
	public void write(Object object, Type type, MediaType contentType, HttpOutputMessage outputMessage)
			throws IOException, org.springframework.http.converter.HttpMessageNotWritableException {
		writeInternal(object, outputMessage);
	}
}
