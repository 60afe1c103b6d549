package app.json;

import app.config.Configurator;
import app.config.EncoderRegistry;
import app.encoding.Encoder;
import app.encoding.EncodingException;
import app.encoding.ObjectEncoder;
import app.encoding.ObjectEncodingContext;
import app.encoding.ValueEncoder;
import app.encoding.ValueEncodingContext;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class JsonBuilder implements EncoderRegistry {

  /**
   * Used when no registered encoder matches. It throws instead of writing anything.
   */
  private static final ObjectEncoder DEFAULT_ENCODER = (o, context) -> encodeUnsupported(o, (ObjectEncodingContext) context);
  private static final ValueEncoder STRING_ENCODER = (o, context) -> encodeString((String) o, (ValueEncodingContext) context);
  private static final ValueEncoder BOOLEAN_ENCODER = (o, context) -> encodeBoolean((Boolean) o, (ValueEncodingContext) context);
  private static final DateEncoder DATE_ENCODER = new DateEncoder();

  private final Map<Class<?>, ObjectEncoder> objectEncoders;
  private final Map<Class<?>, ValueEncoder> valueEncoders;

  private ObjectEncoder fallbackEncoder;
  private boolean serializeNulls;

  public JsonBuilder() {
    objectEncoders = new HashMap<>();
    valueEncoders = new HashMap<>();
    fallbackEncoder = DEFAULT_ENCODER;
    // Nulls are left out by default, and setSerializeNulls(true) changes that.
    serializeNulls = false;
    // The built-ins go through the same method as user encoders, so a later registration for
    // String, Boolean or Date replaces them.
    registerValueEncoder(String.class, STRING_ENCODER);
    registerValueEncoder(Boolean.class, BOOLEAN_ENCODER);
    registerValueEncoder(Date.class, DATE_ENCODER);
  }

  private static void encodeUnsupported(Object o, ObjectEncodingContext e) {
    throw new EncodingException("Couldn't find encoder for type " + o.getClass().getCanonicalName());
  }

  private static void encodeString(String s, ValueEncodingContext encoder) throws IOException {
    encoder.writeString(s);
  }

  private static void encodeBoolean(Boolean b, ValueEncodingContext encoder) throws IOException {
    encoder.writeBoolean(b);
  }

  public Encoder createFormatter() {
      return new Encoder() {
      @Override
      public void encode(Object object, Writer writer) throws IOException {
          // The fallback and serializeNulls are read on each encode, not when the formatter is
          // created.
          JsonWriterContext context = new JsonWriterContext(writer, objectEncoders, valueEncoders, fallbackEncoder, serializeNulls);
          context.write(object, false);
          context.flush();
      }

        @Override
        public String encodeToString(Object object) {
            final StringWriter stringWriter = new StringWriter();
            try {
                // A StringWriter itself throws no IOException. One raised by an encoder is
                // dropped, and whatever was written so far is returned.
                this.encode(object, stringWriter);
            } catch (IOException e) {
                //ignore
            }

            return stringWriter.toString();
        }
    };
  }

  public JsonBuilder configure(Configurator configurator) {
    configurator.configure(this);
    return this;
  }

  public JsonBuilder setSerializeNulls(boolean serializeNulls) {
    this.serializeNulls = serializeNulls;
    return this;
  }

  @Override
  public JsonBuilder registerEncoder(Class cls, ObjectEncoder encoder) {
    // A class sits in at most one of the two maps. Registering one kind removes the other.
    objectEncoders.put(cls, encoder);
    valueEncoders.remove(cls);
    return this;
  }

  public JsonBuilder registerValueEncoder(Class cls, ValueEncoder encoder) {
    valueEncoders.put(cls, encoder);
    objectEncoders.remove(cls);
    return this;
  }

  /**
   * Writes dates in the ISO 8601 extended format with milliseconds, in UTC.
   */
  private static final class DateEncoder implements ValueEncoder {

    private static final DateFormat isoFormat;
    static {
      // For example, 1.5 s after the epoch is written as 1970-01-01T00:00:01.500Z. The Z is
      // literal text and is right only because the zone is set to UTC below.
      isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
      isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void encode(Object obj, Object encoder) throws IOException {
      writeDate((Date) obj, (ValueEncodingContext) encoder);
    }

    public void writeDate(Date obj, ValueEncodingContext encoder) throws IOException {
      encoder.writeString(isoFormat.format(obj));
    }
  }
}
