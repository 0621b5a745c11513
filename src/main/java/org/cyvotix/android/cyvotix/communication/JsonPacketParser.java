/*
 * Scans a buffer for the first '{' or '[' to decide whether it starts a JSON object or array,
 * counting every curly brace and square bracket, and when the counts for that type match, finds
 * the last closing character. Brackets inside string values are counted too.
 */
package org.cyvotix.android.cyvotix.communication;

public class JsonPacketParser {

  private void parse(StringBuffer data) {

    int curlyBracketsOpen = 0;
    int curlyBracketsClose = 0;
    int bracketsOpen = 0;
    int bracketsClose = 0;
    int index = -1;

    JsonType jsonType = JsonType.UNDEFINED;

    for (int i = 0; i < data.length(); i++) {
      char c = data.charAt(i);
      switch (c) {
        case '{':
          // Only the first opener sets the type and index; later ones only raise the counts.
          if (index < 0) {
            jsonType = JsonType.OBJECT;
            index = i;
          }
          curlyBracketsOpen++;
          break;
        case '}':
          curlyBracketsClose++;
          break;
        case '[':
          if (index < 0) {
            jsonType = JsonType.ARRAY;
            index = i;
          }
          bracketsOpen++;
          break;
        case ']':
          bracketsClose++;
          break;
      }
    }

    if (index < 0) { // no json objects found
      return;
    }

    switch (jsonType) {
      case OBJECT:
        if (curlyBracketsOpen == curlyBracketsClose) { // full json object there
          int endIndex = data.lastIndexOf("}");
        }
        break;
      case ARRAY:
        if (bracketsOpen == bracketsClose) {
          int endIndex = data.lastIndexOf("]");
        }
        break;
    }
  }

  enum JsonType {
    ARRAY, OBJECT, UNDEFINED
  }
}
