/*
 * Converts between Java objects and JSON text with Jackson, and wraps every failure, including
 * null or blank input, in a ResourceException from createJsonConvertException. toJson raises it
 * unchecked through sneakyThrow, while toObject throws it as declared. A new ObjectMapper is made
 * on each call, so no mapper state is shared between conversions.
 */
package com.nd.smartcan.core.restful;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nd.smartcan.commons.util.logger.Logger;

/**
 * json转换类，实现json与bean之间的转换
 *
 */
class JsonConverter {
  private static final String TAG = "JsonConverter";

  /**
   * 把类转换为json字符串
   *
   * @param object 类
   * @param <T>    任意类型
   * @return 转换为字符串
   */
  public <T> String toJson(T object) throws ResourceException {
    do {
      if (object == null) {
        // sneakyThrow rethrows the ResourceException unchanged. The
        // outer throw only satisfies the compiler, because sneakyThrow never returns.
        throw sneakyThrow(ResourceException.createJsonConvertException(null, new IllegalArgumentException("object is null")));
      }
      // A String is returned as is and is not quoted: toJson("abc") yields abc, not "abc".
      if (object instanceof String) {
        return (String) object;
      }

      final ObjectMapper mapper = new ObjectMapper();
      try {
        return mapper.writeValueAsString(object);
      } catch (JsonProcessingException ex) {
        LogHandler.w(TAG, "<T> String toString(T object) JsonProcessingException " + ex.getMessage());
        // There is no JSON text to report, so null is passed and the status keeps an empty
        // description.
        throw sneakyThrow(ResourceException.createJsonConvertException(null, ex));
      }
    } while (false);
  }

  /**
   * 把json字符串转换为类
   *
   * @param jsonStr 要转换的字符串
   * @param clazz   转换类型的class
   * @return 转化后的类
   * @throws ResourceException
   */
  public <T> T toObject(String jsonStr, Class<T> clazz) throws ResourceException {
    Logger.d(getClass(), "toObject start");
    // Null, empty and whitespace-only input such as "  " is rejected before Jackson sees it.
    if (jsonStr == null || jsonStr.trim().length() == 0) {
      throw ResourceException.createJsonConvertException(null, new IllegalArgumentException("json string is empty"));
    }

    T rc;
    ObjectMapper mapper = new ObjectMapper();
    // 未定义的字段不解析，否则会抛出异常
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    Logger.d(getClass(), "ObjectMapper created");
    try {
      rc = mapper.readValue(jsonStr, clazz);
    } catch (Exception ex) {
      LogHandler.w(TAG, "<T> T toObject(String jsonStr, Class<T> clazz) Exception " + ex.getMessage());
      // Passing jsonStr puts the text that failed to parse into the status description.
      throw ResourceException.createJsonConvertException(jsonStr, ex);
    }
    Logger.d(getClass(), "toObject end");
    return rc;
  }

  // 不声明受检异常而直接抛出
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
    // The cast to E is erased at run time, so the original throwable leaves unchanged without a
    // declared checked exception.
    throw (E) thrown;
  }

}
