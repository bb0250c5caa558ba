/*
 * Adds taint tracking to Jackson JSON reading and writing. After ObjectMapper.readValue(String,
 * ...) returns, it hands every string in the result to an InputStringAction. While
 * UTF8JsonGenerator and other JsonGenerator subtypes write, it copies taint from tracked strings,
 * char or byte arrays and SerializableString values into the generator's private _outputBuffer,
 * using the private _outputTail field as the write position. It also keeps a per-thread textual
 * copy of that buffer, which is reset, refreshed or cleaned on structural writes, flushes and
 * close. Every advice clears the thread's shouldTrace flag while it runs and sets it back to true
 * in its finally block.
 */
package com.renmetec.iast.agent.aspects.original.stream;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.ArrayPropagationInterface;
import com.renmetec.iast.agent.propagation.model.PropagationInfo;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.InputStringAction;
import com.renmetec.iast.agent.utils.ObjectScanner;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.TrackerUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("all")
@Aspect
public class JacksonAspect {

	/**
	 * Compared against the declaring type of the enclosing join point's signature in afterReadValue.
	 */
	private static final String VERTX_IGNORE = "io.vertx.core.json.Json";

	/**
	 * Skips the returned object only when all three hold: the input string is input-based, the
	 * enclosing static part has a signature, and that signature's declaring type is the Vert.x
	 * Json class. Otherwise it walks the returned object recursively and tags its strings with the
	 * "Jackson" source label.
	 */
	@AfterReturning(pointcut = "args(value, ..) && call(java.lang.Object com.fasterxml.jackson.databind.ObjectMapper.readValue(java.lang.String, ..)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()", returning = "returnObject", argNames = "value,returnObject")
	public void afterReadValue(final String value, final Object returnObject, final JoinPoint joinPoint, final JoinPoint.EnclosingStaticPart staticPart) {
		try {
			if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
			}
			AspectUtils.printJoinPointData(joinPoint,returnObject);
			// Turning shouldTrace off stops the shouldTrace() pointcut from matching the agent's
			// own calls on this thread. The finally block sets it to true on every exit, including
			// the early return above.
			TraceContextFactory.container.get().shouldTrace = false;
			// The signature comes from the enclosing static part, so the check names the method
			// that contains the readValue call, not readValue itself.
			final boolean shouldSkip = StringUtils.isBasedOnInput(value) && staticPart.getSignature() != null && VERTX_IGNORE.equals(staticPart.getSignature().getDeclaringType().getName());
			if (!shouldSkip) {
				final ObjectScanner objectScanner = new ObjectScanner(new InputStringAction(joinPoint, staticPart, "Jackson"));
				objectScanner.processStringsRecursively(returnObject);
			}
		} catch (Exception e) {
			LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
		}
	}


	//UTF8JsonGenerator

	@After(value = "(execution(* com.fasterxml.jackson.core.json.UTF8JsonGenerator+.writeFieldName(com.fasterxml.jackson.core.SerializableString, ..)) " +
			"|| execution(public * com.fasterxml.jackson.core.JsonGenerator+.writeFieldName(com.fasterxml.jackson.core.SerializableString))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()")
	public void afterWriteFieldNameSerializable(JoinPoint joinPoint, JoinPoint.StaticPart staticPart) {
		try {
			if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
			}
			AspectUtils.printJoinPointData(joinPoint,null);
			TraceContextFactory.container.get().shouldTrace = false;
			// A null name argument is ignored, so nothing is propagated for it.
			Object nameArg = joinPoint.getArgs()[0];
			if (nameArg != null) {
				Class serializableStringClass = Class.forName("com.fasterxml.jackson.core.io.SerializedString");
				Method method = serializableStringClass.getMethod("getValue");
				String name = (String) method.invoke(nameArg);
				onWriteString(joinPoint, staticPart, name);
			}
		} catch (Exception  e) {
			LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
		}
	}

	/**
	 * One advice covers both writeFieldName(String) and writeString(String), because both hand a
	 * single Java string to the buffer. Each is traced through onWriteString, which acts only if
	 * that exact string object is in propagatedObjects.
	 */
	@After(value = "args(name) && (execution(* com.fasterxml.jackson.core.json.UTF8JsonGenerator+.writeFieldName(java.lang.String, ..))" +
					"|| execution(public * com.fasterxml.jackson.core.JsonGenerator+.writeFieldName(java.lang.String))"+
					"|| execution(public * com.fasterxml.jackson.core.JsonGenerator+.writeString(java.lang.String))"+
					"|| execution(* com.fasterxml.jackson.core.json.UTF8JsonGenerator+.writeString(java.lang.String, ..))) " +
					"&& com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()")
	public void afterWriteFieldNameString(String name, JoinPoint joinPoint, JoinPoint.StaticPart staticPart) {
		try {
			if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
			}
			AspectUtils.printJoinPointData(joinPoint, null);
			TraceContextFactory.container.get().shouldTrace = false;
			onWriteString(joinPoint, staticPart, name);
		} catch (Exception e) {
			LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
		}
	}

	/**
	 * When a UTF8JsonGenerator closes, the thread's writer tracker is asked to clean the copy it
	 * keeps for this generator's output buffer. If reflection cannot find _outputBuffer, or its
	 * value is null, nothing happens.
	 */
	@After(value = "execution(public void com.fasterxml.jackson.core.json.UTF8JsonGenerator+.close()) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()")
	public void afterClose(JoinPoint joinPoint) {
		try {
			if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
			}
			AspectUtils.printJoinPointData(joinPoint,null);
			TraceContextFactory.container.get().shouldTrace = false;
			Object output = ReflectUtils.getPrivateFieldValueOrNull(joinPoint.getTarget(), "_outputBuffer");
			if(output != null) {
				TraceContextFactory.container.get().threadWriterTracker.cleanCopy(output);
			}
		} catch (Exception e) {
			LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
		}
	}

	/**
	 * Cleans the tracked copy after a flush, but only for byte[] buffers and only when _outputTail
	 * reads exactly 0. For example, a tail of 0 after _flushBuffer means no unflushed bytes are
	 * left, so the copy is cleaned; a tail of 12 leaves it alone.
	 */
	@After(value = "execution(* com.fasterxml.jackson.core.json.UTF8JsonGenerator+._flushBuffer()) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()")
	public void afterFlushBufferCleanCopy(JoinPoint joinPoint) {
		try {
			if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
			}
			AspectUtils.printJoinPointData(joinPoint,null);
			TraceContextFactory.container.get().shouldTrace = false;
			Object output = ReflectUtils.getPrivateFieldValueOrNull(joinPoint.getTarget(), "_outputBuffer");
			if(output != null && output.getClass() == byte[].class) {
				Integer lastWrittenPosPlusOne = (Integer) ReflectUtils.getPrivateFieldValueOrNull(joinPoint.getTarget(), "_outputTail");
				// The null check comes before the comparison because comparing a null Integer with
				// 0 would unbox it and throw.
				if (lastWrittenPosPlusOne != null && lastWrittenPosPlusOne == 0) {
					TraceContextFactory.container.get().threadWriterTracker.cleanCopy(output);
				}
			}
		} catch (Exception e) {
			LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
		}
	}

	/**
	 * Covers writeString, writeRaw and writeRawValue with a SerializableString. The quoted UTF-8
	 * bytes from asQuotedUTF8 are treated as the whole appended segment, from offset 0 to the
	 * array length. Taint moves only if that returned byte array is itself a key in
	 * propagatedObjects.
	 */
	@After(value="(execution(public * com.fasterxml.jackson.core.json.UTF8JsonGenerator+.writeString(com.fasterxml.jackson.core.SerializableString, ..)) || " +
			"execution(public * com.fasterxml.jackson.core.JsonGenerator+.writeString(com.fasterxml.jackson.core.SerializableString)) || " +
			"execution(public * com.fasterxml.jackson.core.JsonGenerator+.writeRaw(com.fasterxml.jackson.core.SerializableString)) || " +
			"execution(public * com.fasterxml.jackson.core.json.UTF8JsonGenerator+.writeRaw(com.fasterxml.jackson.core.SerializableString, ..)) || " +
			"execution(public * com.fasterxml.jackson.core.JsonGenerator+.writeRawValue(com.fasterxml.jackson.core.SerializableString)) || " +
			"execution(public * com.fasterxml.jackson.core.json.UTF8JsonGenerator+.writeRawValue(com.fasterxml.jackson.core.SerializableString, ..)))"+
	" && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()")
	public void afterWriteSerializableString(JoinPoint joinPoint, JoinPoint.StaticPart staticPart) {
		try {
			if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
			}
			AspectUtils.printJoinPointData(joinPoint,null);
			TraceContextFactory.container.get().shouldTrace = false;
			Object name = joinPoint.getArgs()[0];
			Class serializableStringClass = Class.forName("com.fasterxml.jackson.core.io.SerializedString");
			Method method = serializableStringClass.getMethod("asQuotedUTF8");
			byte[] nameAsQuotedUTF8 = (byte[]) method.invoke(name);
			onWriteObject(joinPoint, staticPart, nameAsQuotedUTF8, 0, nameAsQuotedUTF8.length);
		} catch (Exception e) {
			LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
		}
	}

	/**
	 * Char-array segments from writeString and writeRaw are passed through unchanged as offset and
	 * length. onWriteObject turns them into the range offset to offset + len.
	 */
	@After(value = "args(text, offset, len) && (execution(public * com.fasterxml.jackson.core.JsonGenerator+.writeString(char[], int, int)" +
		") || execution(public * com.fasterxml.jackson.core.json.UTF8JsonGenerator+.writeString(char[], int, int)" +
		") || execution(public * com.fasterxml.jackson.core.JsonGenerator+.writeRaw(char[], int, int)" +
		") || execution(public * com.fasterxml.jackson.core.json.UTF8JsonGenerator+.writeRaw(char[], int, int))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()")
	public void afterWriteCharSegment(char[] text, int offset, int len, JoinPoint joinPoint, JoinPoint.StaticPart staticPart) {
		try {
			if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
			}
			AspectUtils.printJoinPointData(joinPoint,null);
			TraceContextFactory.container.get().shouldTrace = false;
			onWriteObject(joinPoint, staticPart, text, offset, len);
		} catch (Exception e) {
			LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
		}
	}

	/**
	 * This pointcut names UTF8JsonGenerator exactly, without a +, so subclasses overriding
	 * writeRaw(char) are not matched. The char is boxed to a Character when passed as the Object
	 * argument, and that boxed value is what gets looked up in propagatedObjects.
	 */
	@After(value = "args(ch) && " +
	"execution(public * com.fasterxml.jackson.core.json.UTF8JsonGenerator.writeRaw(char)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()")
	public void afterWriteRawChar(char ch, JoinPoint joinPoint, JoinPoint.StaticPart staticPart) {
		try {
			if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
			}
			AspectUtils.printJoinPointData(joinPoint,null);
			TraceContextFactory.container.get().shouldTrace = false;
			onWriteObject(joinPoint, staticPart, ch, 0, 1);
		} catch (Exception e) {
			LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
		}
	}

	/**
	 * Raw and escaped UTF-8 byte segments share this advice, since both append a byte range taken
	 * from the caller's array.
	 */
	@After(value = "args(text, offset, len) && (execution(public * com.fasterxml.jackson.core.JsonGenerator+.writeRawUTF8String(byte[], int, int)" +
		") || execution(public * com.fasterxml.jackson.core.JsonGenerator+.writeUTF8String(byte[], int, int)" +
		") || execution(public * com.fasterxml.jackson.core.json.UTF8JsonGenerator+.writeRawUTF8String(byte[], int, int)" +
		") || execution(public * com.fasterxml.jackson.core.json.UTF8JsonGenerator+.writeUTF8String(byte[], int, int))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()")
	public void afterWriteUtf8Bytes(byte[] text, int offset, int len, JoinPoint joinPoint, JoinPoint.StaticPart staticPart) {
		try {
			if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
			}
			AspectUtils.printJoinPointData(joinPoint,null);
			TraceContextFactory.container.get().shouldTrace = false;
			onWriteObject(joinPoint, staticPart, text, offset, len);
		} catch (Exception e) {
			LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
		}
	}


	/**
	 * Start and end of arrays and objects, and the no-argument writeNumber, add no user data. For
	 * these, only the buffer's stored copy is refreshed through onWriteUntaintedData.
	 */
	@After(value="(execution(public * com.fasterxml.jackson.core.JsonGenerator+.writeStartArray()) " +
			"|| execution(public * com.fasterxml.jackson.core.JsonGenerator+.writeEndArray())" +
			"|| execution(public * com.fasterxml.jackson.core.JsonGenerator+.writeStartObject())" +
			"|| execution(public * com.fasterxml.jackson.core.JsonGenerator+.writeEndObject())" +
			"|| execution(public * com.fasterxml.jackson.core.JsonGenerator+.writeNumber())" +
			"|| execution(public * com.fasterxml.jackson.core.json.UTF8JsonGenerator+.writeStartArray())" +
			"|| execution(public * com.fasterxml.jackson.core.json.UTF8JsonGenerator+.writeEndArray())" +
			"|| execution(public * com.fasterxml.jackson.core.json.UTF8JsonGenerator+.writeStartObject())" +
			"|| execution(public * com.fasterxml.jackson.core.json.UTF8JsonGenerator+.writeEndObject())" +
			"|| execution(public * com.fasterxml.jackson.core.json.UTF8JsonGenerator+.writeNumber()))" +
			" && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()")
	public void afterWriteUntainted(JoinPoint joinPoint) {
		try {
			if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
			}
			AspectUtils.printJoinPointData(joinPoint,null);
			TraceContextFactory.container.get().shouldTrace = false;
			onWriteUntaintedData(joinPoint);
		} catch (Exception e) {
			LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
		}
	}

	/**
	 * Finds where addedText landed in outputBuffer and marks that span as tainted with
	 * byteArrPropagator. It rebuilds the buffer's text up to the tail, undoes common JSON escapes,
	 * and decides whether the buffer has started afresh. It then locates the text, trying an exact
	 * match, then a match with line breaks stripped, then a heuristic prefix. The per-thread
	 * StringBuilder copy of the buffer is extended with the new content, so later calls search
	 * only beyond it.
	 */
	private void handleWriteStringSegment(String addedText, Object outputBuffer, JoinPoint joinPoint,
			JoinPoint.StaticPart staticPart, int lastWrittenPosPlusOne, ArrayPropagationInterface byteArrPropagator) {
		// Null or empty text returns at once without touching the tracker.
		if (addedText != null && !addedText.isEmpty()) {
			// Work goes ahead if either the new text or the buffer is already input-based, so a
			// tainted buffer keeps its copy in step even when clean text is added.
			if (StringUtils.isBasedOnInput(addedText) || StringUtils.isBasedOnInput(outputBuffer)) {
				StringBuilder currentStringBuilderCopy = TraceContextFactory.container.get().threadWriterTracker.getCurrentStringBuilderCopy(outputBuffer);
				String trans = null;
				if (outputBuffer.getClass() == char[].class) {
					trans = new String((char[]) outputBuffer, 0, lastWrittenPosPlusOne);
				} else {
					// A byte buffer is decoded with the platform default charset, from index 0 up
					// to the tail.
					trans = new String((byte[]) outputBuffer, 0, lastWrittenPosPlusOne);
				}
				// Undoing escapes lets the raw Java string be found in the JSON text. For example,
				// a value a"b stored as a\"b in the buffer becomes a"b here. Escaped backslashes
				// are left alone at this step.
				String currBuffer = trans.replace("\\n", "\n").replace("\\\"", "\"").replace("\\'", "'").replace("\\t", "\t").replace("\\b", "\b").replace("\\r", "\r").replace("\\f", "\f");
				int lenDiff = currBuffer.length() - addedText.length();
				// If the decoded buffer is no longer than the text, or is at most two longer and
				// begins with a quote, the buffer is taken to hold only this value. Example:
				// buffer "abc" with quotes is 5 chars, text abc is 3, so the difference is 2; the
				// copy is reset and the buffer's propagation entry is dropped.
				if (lenDiff <= 0 || (lenDiff <= 2 && currBuffer.startsWith("\""))) {
					//Must be new currBuffer.
					currentStringBuilderCopy = TraceContextFactory.container.get().threadWriterTracker.resetStringBuilderCopy(outputBuffer);
					TraceContextFactory.container.get().propagatedObjects.remove(outputBuffer);
				}

				// The heuristic keeps the first run of letters and digits in the text. For
				// example, user-42 yields user.
				Pattern pattern = Pattern.compile("[0-9|a-z|A-Z]*");
				Matcher matcher = pattern.matcher(addedText);
				String heuristicText = addedText;
				if (matcher.find()) {
					heuristicText = addedText.substring(matcher.start(), matcher.end());
				}
				int textIndexLocationInBuffer = -1;
				if(currBuffer.contains(addedText)) {
					// lastIndexOf is used because the most recent write sits closest to the tail.
					textIndexLocationInBuffer = currBuffer.lastIndexOf(addedText);
				}
				else{
					// Second attempt: carriage returns and line feeds are removed and doubled
					// backslashes collapsed, and the tail is shortened by the number of chars
					// removed. Example: a buffer holding C:\\x becomes C:\x, one char shorter, so
					// lastWrittenPosPlusOne drops by 1.
					String replace = currBuffer.replace("\r", "").replace("\n", "").replace("\\\\", "\\");
					if(replace.contains(addedText)){
						lastWrittenPosPlusOne -= (currBuffer.length() - replace.length());
						currBuffer = replace;
						textIndexLocationInBuffer = currBuffer.lastIndexOf(addedText);
					} else{//Heuristics
						textIndexLocationInBuffer = currBuffer.lastIndexOf(heuristicText);
					}
				}
				if (textIndexLocationInBuffer != -1) {
					int currentStringBuilderCopyLength = currentStringBuilderCopy.length();
					// The text must start beyond the copy's end, so content already mirrored is
					// not matched again. A match at or before that point is only logged.
					if (textIndexLocationInBuffer > currentStringBuilderCopyLength) {
						// The prefix holds whatever lies between the copy's end and the text, such
						// as a comma, a quote or a field name. The suffix holds what follows the
						// text, typically the closing quote.
						String prefixText = currBuffer.substring(currentStringBuilderCopyLength, textIndexLocationInBuffer);
						String suffixText = "";
						if (prefixText.length() + addedText.length() < currBuffer.length()) {
							suffixText = currBuffer.substring(textIndexLocationInBuffer + addedText.length());
						}
						currentStringBuilderCopy.append(prefixText).append(addedText).append(suffixText);
						MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(joinPoint, staticPart, null, currentStringBuilderCopy.toString());
						String passedText = currBuffer.contains(addedText) ? addedText : heuristicText;
						// The start offset is tail minus text length minus suffix length. Example:
						// buffer {"k":"abc" with tail 10, text abc and suffix " give 10 - 3 - 1 =
						// 6, the index of a.
						byteArrPropagator.propagateAppend(outputBuffer, lastWrittenPosPlusOne - passedText.length() - suffixText.length(), passedText, changeOrigin);
					} else {
						LoggerWrapper.error("Error at WriterAspect - utf8JsonGenerator.writeString(String). textIndexLocationInBuffer > currentStringBuilderCopyLength = false! " +
								"\nRun with debug flag for more information");
						LoggerWrapper.debug(new StringBuilder()
								.append("currBuffer: ").append(currBuffer).append("\n")
								.append("text: ").append(addedText).append("\n")
								.append("textIndexLocationInBuffer: ").append(textIndexLocationInBuffer).append("\n")
								.append("currentStringBuilderCopyLength: ").append(currentStringBuilderCopyLength).append("\n")
								.append("currentStringBuilderCopy:").append(currentStringBuilderCopy)
								.toString());
					}
				} else {
					LoggerWrapper.error("Error at WriterAspect - utf8JsonGenerator.writeString(String). currBuffer.contains(text) = false! " +
							"\nRun with debug flag for more information");
					LoggerWrapper.debug(new StringBuilder()
							.append("currBuffer: ").append(currBuffer).append("\n")
							.append("text: ").append(addedText)
							.toString());
				}
			}
		}
	}

	/**
	 * After UTF8JsonGenerator itself flushes, the byte buffer's propagation entry is removed so
	 * flushed content is not matched again. This uses the non-OrNull field read, so a missing
	 * field or non-byte[] value throws and is logged by the catch.
	 */
	@After(value="execution(* com.fasterxml.jackson.core.json.UTF8JsonGenerator._flushBuffer(..)) " +
			"&& com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()")
	public void afterFlushBufferPropagation(JoinPoint joinPoint) {
		try {
			if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
			}
			AspectUtils.printJoinPointData(joinPoint,null);
			TraceContextFactory.container.get().shouldTrace = false;
			byte[] outputBuffer = (byte[]) ReflectUtils.getPrivateFieldValue(joinPoint.getTarget(), "_outputBuffer");
			TraceContextFactory.container.get().propagatedObjects.remove(outputBuffer);
		} catch (Exception e) {
			LoggerWrapper.error(e);
		}
		finally {
			TraceContextFactory.container.get().shouldTrace = true;
		}
	}

	/**
	 * Acts only when the exact string written is a key in propagatedObjects. It chooses the byte
	 * or char array propagator by the runtime type of _outputBuffer; buffers of any other type are
	 * ignored. A missing _outputTail makes the int unboxing throw, and the calling advice logs it.
	 */
	private void onWriteString(JoinPoint joinPoint,JoinPoint.StaticPart staticPart, String additional) {
		PropagationInfo propagationInfo = TraceContextFactory.container.get().propagatedObjects.get(additional);
		if (propagationInfo != null) {
			Object output = ReflectUtils.getPrivateFieldValueOrNull(joinPoint.getTarget(), "_outputBuffer");
			if(output != null) {
				int lastWrittenPosPlusOne = (int) ReflectUtils.getPrivateFieldValueOrNull(joinPoint.getTarget(), "_outputTail");
				if (output.getClass() == byte[].class) {
					handleWriteStringSegment(additional, output, joinPoint, staticPart, lastWrittenPosPlusOne, TrackerUtils.getByteArrPropagator());
				} else if(output.getClass() == char[].class) {
					handleWriteStringSegment(additional, output, joinPoint, staticPart, lastWrittenPosPlusOne, TrackerUtils.getCharArrPropagator());
				}
			}
		}
	}

	/**
	 * Copies taint from a tracked array or boxed char range into the generator buffer. For byte
	 * buffers, _outputTail is passed as the append position. The char branch passes no position to
	 * the propagator. In both branches the change origin snapshots the whole array as a String,
	 * including slots past the tail.
	 */
	private void onWriteObject(JoinPoint joinPoint,JoinPoint.StaticPart staticPart, Object additional, int offset, int len) {
		PropagationInfo propagationInfo = TraceContextFactory.container.get().propagatedObjects.get(additional);
		if (propagationInfo != null) {
			Object output = ReflectUtils.getPrivateFieldValueOrNull(joinPoint.getTarget(), "_outputBuffer");
			if(output != null) {
				if (output.getClass() == byte[].class) {
					int lastWrittenPosPlusOne = (int) ReflectUtils.getPrivateFieldValueOrNull(joinPoint.getTarget(), "_outputTail");
					byte[] outputBuffer = (byte[]) output;
					MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(joinPoint, staticPart, null, new String(outputBuffer));
					TrackerUtils.getByteArrPropagator().propagateAppend(outputBuffer, lastWrittenPosPlusOne, additional, offset, offset + len, changeOrigin);
				} else if(output.getClass() == char[].class) {
					char[] outputBuffer = (char[]) output;
					MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(joinPoint, staticPart, null, new String(outputBuffer));
					TrackerUtils.getCharArrPropagator().propagateAppend(outputBuffer, additional, offset, offset+len, changeOrigin);
				}

			}
		}
	}

	/**
	 * When the output buffer is tracked, its PropagationInfo.currentCopy is replaced with the text
	 * of the entire buffer array. Untracked or null buffers are left as they are.
	 */
	private void onWriteUntaintedData(JoinPoint joinPoint) {
		Object outputBuffer = ReflectUtils.getPrivateFieldValueOrNull(joinPoint.getTarget(), "_outputBuffer");
		PropagationInfo propagationInfo = TraceContextFactory.container.get().propagatedObjects.get(outputBuffer);
		if (propagationInfo != null && outputBuffer != null) {
			if (outputBuffer.getClass() == byte[].class) {
				propagationInfo.currentCopy = new StringBuilder(new String((byte[]) outputBuffer));
			} else if(outputBuffer.getClass() == char[].class) {
				propagationInfo.currentCopy = new StringBuilder(new String((char[]) outputBuffer));
			}
		}
	}
}
