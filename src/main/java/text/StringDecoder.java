// Stand-in: the real decoder of the project's hidden strings is not part of this repository.
// It decodes nothing and hands back the text it is given.
package text;

public final class StringDecoder {

    private StringDecoder() {
    }

    public static String decode(String text, String key) {
        return text;
    }
}
