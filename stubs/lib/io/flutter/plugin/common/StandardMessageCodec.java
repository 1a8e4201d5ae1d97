// Stand-in for the Flutter embedding's StandardMessageCodec (io.flutter.plugin.common), which no registry here
// serves. Arguments pass between the two sides as Java objects, so the codec has nothing to encode.
package io.flutter.plugin.common;

public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
