package sba.common.util;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

/**Replacer is used to replace keywords in a stream of text with Strings.

Example:
<pre>
StringMap map = StringMap.create("project", "Patent Pending");
Writer writer = new OutputStreamWriter(System.out);
Replacer.write(
    new java.io.StringReader("Project is %{project}%"), map, writer);

gives
Project is Patent Pending
</pre>

The Replacer class can be used to generate output from a template.
For example:
<pre>
//The template file contains this
for (int i = 0; i < 6; i++){
    int value = 5 * i;
    System.out.println(i + " Multiplied by 5 = " + %{variable}%);
}

//The following is the code to generate a java source file

StringMap map = StringMap.create("variable", "value");
Writer writer = new PrintWriter(System.out);
Replacer.write(Example.class, "/Example.replace", map, writer);

//Output
0 Multiplied by 5 = 0
1 Multiplied by 5 = 5
2 Multiplied by 5 = 10
3 Multiplied by 5 = 15
4 Multiplied by 5 = 20
5 Multiplied by 5 = 25
</pre>
*/
public final class Replacer
{

/**
 * Keywords are written as OPEN_DELIM, a name, then CLOSE_DELIM. A backslash just before OPEN_DELIM
 * makes it literal: "\%{x}%" writes "%{x}%".
 */
public static final String OPEN_DELIM = "%{";
public static final String CLOSE_DELIM = "}%";
public static final char ESCAPE_CHAR = '\\';
/**
 * This is only the starting capacity of the name buffer. Names may grow up to MAX_KEYWORD_SIZE.
 */
public static final int INITIAL_KEYWORD_SIZE = 32;
/**
 * Names of up to 128 characters are looked up. A 129th name character makes the whole candidate,
 * delimiters included, pass through literally.
 */
public static final int MAX_KEYWORD_SIZE = 128;

/**Pass the input stream dataSource when write is called. **/
public Replacer(){
}

/**dataSource is read at time of construction.**/
public Replacer(Reader dataSource)
    throws FileNotFoundException, IOException {
    // The whole source is read into memory and closed here, so write can be called repeatedly
    // without it.
    init(dataSource);
}

/**file is read at time of construction.**/
public Replacer(String file)
    throws FileNotFoundException, IOException {
    this(getReader(file));
}

/**resource is loaded at time of construction.**/
public Replacer(Class cl, String resource)
    throws FileNotFoundException, IOException {
    this(getReader(cl, resource));
}

/**initialize with data source**/
public void init(Reader dataSource)
    throws IOException
{
    // Reads until the reader reports no more characters, then closes it, even when reading fails.
    // The template stays in memory until close.
    char[] buff = new char[4096];
    StringBuffer sb = new StringBuffer(buff.length / 2);
    int count;
    try{
        while ((count = dataSource.read(buff)) > 0){
            sb.append(buff, 0, count);
        }
    }
    finally{
        dataSource.close();
    }
    m_stringTemplate = sb.toString();
}

/**initialized with file**/
public void init(String file)
    throws FileNotFoundException, IOException
{
    init(getReader(file));
}

/**initialize with resource**/
public void init(Class cl, String resource)
    throws FileNotFoundException, IOException
{
    init(getReader(cl, resource));
}

/**Replace all the keywords in the data source with values provided in the
keywords map and write it out.  All the keyword values are considered as
type String.**/
public void write(Map keywords, Writer dataSink) throws IOException
{
    // Needs a template from init or a reading constructor. After close the template is gone, and
    // init must be called again.
    write (new StringReader(m_stringTemplate), keywords, dataSink);
}

/**close **/
public void close(){
    m_stringTemplate = null;
}

private String m_stringTemplate;

/**Returns the StringBuffer with the data source replaced
with the keywords.**/
public static StringBuffer replace(String file, Map keywords)
    throws FileNotFoundException, IOException {
    return replace(getReader(file), keywords);
}

/**Returns the StringBuffer with the data source replaced
with the keywords.**/
public static StringBuffer replace(Class cl, String resource, Map keywords)
    throws FileNotFoundException, IOException {
    return replace(getReader(cl, resource), keywords);
}

/**Returns the StringBuffer with the data source replaced
with the keywords.**/
public static StringBuffer replace(Reader dataSource, Map keywords)
    throws IOException {
    // Closing a StringWriter has no effect, so the returned buffer is the writer's live contents.
    StringWriter writer = new StringWriter(2048);
    write(dataSource, keywords, writer);
    writer.close();
    return writer.getBuffer();
}

/**Write to data sink with the data source replaced
with the keywords.**/
public static void write(String file, Map keywords, Writer dataSink)
    throws FileNotFoundException, IOException
{
    write(getReader(file), keywords, dataSink);
}

/**Write to dataSink with the dataSource replaced
with the keywords.**/
public static void write(Class cl, String resource, Map keywords, Writer dataSink)
    throws FileNotFoundException, IOException
{
    write(getReader(cl, resource), keywords, dataSink);
}

/** Write the String with the keywords replaced. **/
public static void writeString(String string, Map keywords, Writer dataSink)
    throws IOException
{
    write(new StringReader(string), keywords, dataSink);
}

/** Write the dataSource with the keywords replaced. **/
public static void write(Reader dataSource, Map keywords, Writer dataSink)
    throws IOException
{
    // Streams the source through four states: TEXT, OPEN (matching "%{"), KEYWORD (collecting the
    // name) and CLOSE (matching "}%"). State, delimiter progress and the name carry over between
    // reads, so a delimiter split across two buffers is still matched. The source is closed at the
    // end; the sink is neither flushed nor closed.
    char[] buff = new char[4096];
    // A null map disables parsing: the source is copied verbatim, delimiters and backslashes
    // included.
    StringBuffer keywordBuff = (keywords == null) ?
        null :
        new StringBuffer(INITIAL_KEYWORD_SIZE);

    int i;
    int len;
    int state = STATE_TEXT;

    int textStartIndex = 0;
    int delimIndex = -1;
    boolean escapedDelim = false;

    while ((len = dataSource.read(buff, 0, buff.length)) > 0){
        if (keywords == null){
            dataSink.write(buff, 0, len);
            continue;
        }
        //continue re-examines the current character in the new state
        for (i = 0; true; ){
            switch (state){
            case STATE_TEXT:
                // Text before the '%' or backslash is flushed first. For '%' the continue
                // re-checks it as the first delimiter character. For a backslash the break moves
                // on, so the next character must begin "%{".
                if ((buff[i] == OPEN_DELIM.charAt(0)) || (buff[i] == ESCAPE_CHAR)){
                    escapedDelim = (buff[i] == ESCAPE_CHAR);
                    writeText(dataSink, buff, textStartIndex, i);
                    state = STATE_OPEN;
                    delimIndex = 0;
                    if (!escapedDelim){
                        continue;
                    }
                }
                break;
            case STATE_OPEN:
                if (buff[i] == OPEN_DELIM.charAt(delimIndex)){
                    delimIndex++;
                    if (delimIndex == OPEN_DELIM.length()){
                        // An escaped "%{" is written without its backslash and never starts a
                        // keyword.
                        if (escapedDelim){
                            dataSink.write(OPEN_DELIM);
                            state = STATE_TEXT;
                            textStartIndex = i + 1;
                            break;
                        }
                        else{
                            state = STATE_KEYWORD;
                            // The break below advances past '{', so the next character is the
                            // first of the name.
                            keywordBuff.setLength(0);
                        }
                    }
                }
                else{
                    writePartialKeyword(dataSink, state, escapedDelim, delimIndex, keywordBuff);
                    state = STATE_TEXT;
                    // The mismatching character is written as text but not rechecked as a
                    // delimiter start. So "%%{a}%" passes through unchanged, because the second
                    // '%' is skipped.
                    textStartIndex = i;
                }
                break;
            case STATE_KEYWORD:
                if (buff[i] == CLOSE_DELIM.charAt(0)){
                    state = STATE_CLOSE;
                    delimIndex = 0;
                    // The '}' is re-examined in CLOSE, where delimIndex becomes 1.
                    continue;
                }

                //if keyword is valid, append this character
                //otherwise, output partial keyword and reset
                if (Character.isJavaIdentifierPart(buff[i]) &&
                    (keywordBuff.length() < MAX_KEYWORD_SIZE)){

                    keywordBuff.append(buff[i]);
                }
                else{
                    // Any non-identifier character abandons the keyword, e.g. the space in "%{a
                    // b}%", which then passes through unchanged.
                    writePartialKeyword(dataSink, state, escapedDelim, delimIndex, keywordBuff);
                    state = STATE_TEXT;
                    textStartIndex = i;
                }
                break;
            case STATE_CLOSE:
                if (buff[i] == CLOSE_DELIM.charAt(delimIndex)){
                    delimIndex++;
                    if (delimIndex == CLOSE_DELIM.length()){
                        // Empty names ("%{}%") and names missing from the map write nothing, so
                        // the placeholder disappears.
                        writeKeyword(dataSink, keywords, keywordBuff);
                        state = STATE_TEXT;
                        textStartIndex = i + 1;
                    }
                }
                else{
                    // Here delimIndex is 1, so "%{a}" is written back and the mismatching
                    // character follows as text: "%{a}x" stays "%{a}x".
                    writePartialKeyword(dataSink, state, escapedDelim, delimIndex, keywordBuff);
                    state = STATE_TEXT;
                    textStartIndex = i;
                }
                break;
            default:
                assert (false) : state;
            }

            // This is the only exit of the for loop. len is always positive here, so index 0
            // exists.
            if ((i += 1) >= len){
                if (state == STATE_TEXT){
                    writeText(dataSink, buff, textStartIndex, len);
                    // The next read refills the buffer from index 0. Text before a pending
                    // delimiter was already flushed when the delimiter began.
                    textStartIndex = 0;
                }
                break;
            }
        }

    }

    // Input ending inside a delimiter or name is written back literally; a trailing "%{ab" is kept
    // as is.
    if (state != STATE_TEXT) {
        writePartialKeyword(dataSink, state, escapedDelim, delimIndex, keywordBuff);
    }

    dataSource.close();
}

private static void writeText(Writer dataSink, char[] buff, int beginIndex,
                              int endIndex)
    throws IOException
{
    int len = endIndex - beginIndex;
    if (len > 0){
        dataSink.write(buff, beginIndex, len);
    }
}

private static void writePartialKeyword(Writer dataSink, int state, boolean escapedDelim,
                          int delimIndex, StringBuffer keywordBuff)
    throws IOException
{
    if (state == STATE_OPEN){
        // Restores the backslash consumed when the escape was seen, so "\x" keeps its backslash.
        if (escapedDelim && (delimIndex < OPEN_DELIM.length())){
            dataSink.write(ESCAPE_CHAR);
        }
        dataSink.write(OPEN_DELIM, 0, delimIndex);
        return;
    }
    // Relies on STATE_CLOSE being greater than STATE_KEYWORD. Both write "%{" and the collected
    // name; CLOSE then adds the matched part of "}%".
    if (state >= STATE_KEYWORD){
        dataSink.write(OPEN_DELIM);
        if (keywordBuff.length() > 0){
            dataSink.write(keywordBuff.toString());
        }
    }
    if (state == STATE_CLOSE){
        dataSink.write(CLOSE_DELIM, 0, delimIndex);
    }

}


/**
 * The numeric order matters: writePartialKeyword tests state >= STATE_KEYWORD.
 */
private static final int STATE_TEXT = 0;

private static final int STATE_OPEN = 1;

private static final int STATE_KEYWORD = 2;

private static final int STATE_CLOSE = 3;


private static void writeKeyword(Writer dataSink, Map map, StringBuffer buff)
    throws IOException
{
    if (buff.length() == 0){
        return;
    }
    // The name is looked up as a String key. Non-String values are written using toString.
    Object obj = map.get(buff.toString());
    if (obj == null){
        return;
    }
    String value;
    if (obj instanceof String){
        value = (String) obj;
    }
    else {
        value = obj.toString();
    }
    if (value.length() > 0){
        dataSink.write(value);
    }
}


private static Reader getReader(String file)
    throws FileNotFoundException
{
        return new FileReader(file);
}

private static Reader getReader(Class cl, String resource)
    throws FileNotFoundException
{
        // The name is resolved relative to the class's package unless it starts with '/'. A
        // missing resource is reported as FileNotFoundException naming the class and resource.
        InputStream is = cl.getResourceAsStream(resource);
        if (is == null){
            throw new FileNotFoundException(
                StringUtil.concat(cl.getName(), ":", resource));
        }
        // Decodes with the platform default charset, as FileReader does in getReader(String).
        return new InputStreamReader(is);
}

}
