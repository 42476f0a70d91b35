/*
 * Runs a background thread that sends score uploads and ranking queries as HTTP GET requests and
 * writes the parsed results into static fields of RankingScreen. A caller picks a request with
 * selectRequest, which builds and percent-encodes the URL into requestUrl. run polls every 80 ms
 * until that field is set, then performRequest opens the connection, readResponse collects and
 * decodes the body, and parseResult with parseHighScores pull the tagged values out. Progress goes
 * out through the static status field and failures through RankingScreen.errorCode. requestUrl is
 * cleared only once retryCount reaches zero, so an unfinished request is sent again on the next
 * loop pass.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class IntegralClient extends Thread {

    public static int status; //当前链接的状态 0-初始状态, 1-请求中, 2-读应答中, 3-解析应答中, 4-完成请求
    private String response = null; //保存响应的数据
    public String requestUrl = null; //需要请求的URL
    /**
     * Besides choosing the URL, this decides in parseHighScores whether the reply's rank is
     * stored: only an upload (0) sets RankingScreen.rank.
     */
    public byte requestType=-1; //请求的类型，我们有2种选择0-提交， 1-查询
    public static boolean directMode = false; //是否直接连接到服务器，而不经过代理
    public static boolean utf8Mode=true;//文字编码 采用UTF-8
    public String host = "rankhub.example"; //服务器地址
    public String baseUrl = "http://";
    public DataInputStream responseStream;
    public HttpConnection connection = null; //能与Web进行通讯的连接
    public boolean running = true; //线程启动标志符
    /**
     * Drops by one per attempt in performRequest and once more when a reply carries a SUCCESS tag.
     * From 2, a successful first reply brings it to 0 and ends the request, while a reply without
     * the tag leaves 1 and the same URL is sent again.
     */
    public int retryCount = 2; //重试计数器

    /**
     * The thread idles from here until requestUrl becomes non-null.
     */
    public IntegralClient() {
        start(); //开始线程
    }

    public final void run() {
        while (running) {
            do {
                Thread.yield(); //让线程出让CPU资源
                try {
                    Thread.sleep(80L); //如果没有数据，则暂停80ms
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!running) {
                    return; //当标志符被终止时，会退出这个线程
                }
            }
            while (requestUrl == null); //一直循环到有URL才会被执行
            try {
                // Exceptions are printed and the loop goes on, so one failed request does not end
                // the thread.
                performRequest();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void performRequest() throws Exception {
        boolean isConnected = false;
        responseStream = null;
        try {
            //开始连接
            status = 1;
            //消耗一次重试机会
            retryCount--;
            // In direct mode baseUrl is put in front of requestUrl; otherwise the request goes to
            // a fixed gateway address with the first 16 characters of requestUrl dropped and the
            // real host sent in the X-Online-Host header.
            if (directMode){
                //兼容直连模式，不需要用proxy
                connection = (HttpConnection) Connector.open(baseUrl+requestUrl, Connector.READ, true); //创建HttpConnection连接
            }
            else {
                //需要用proxy
                connection = (HttpConnection) Connector.open("http://10.0.0.172:80/"+requestUrl.substring(16), Connector.READ, true); //创建HttpConnection连接
                //再附加上他们的HOST
                connection.setRequestProperty("X-Online-Host", host);
            }
            //再设置方法为GET
            connection.setRequestMethod(HttpConnection.GET);

            // Only a 200 reply is read; any other code is handled here because it raises no
            // exception.
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                isConnected = true;
                responseStream = connection.openDataInputStream();
                readResponse();
            }
            else {
                status = 4; //如果读取有问题就终止
                retryCount = 0;
                response = null;
                //因为这种错误不会被Exception包含，因此需要在里面修改RankingScreen.errorCode
                RankingScreen.errorCode = 1; //设置一个标记，表示这里有网络连接的错误
            }
        }
        catch (UnsupportedEncodingException e) {
            status = 4; //如果读取有问题就终止
            retryCount = 0;
            response = null;
            RankingScreen.errorCode = 3;
        }
        catch (Exception e) {
            status = 4; //如果读取有问题就终止
            response = null;
            retryCount = 0;
            // errorCode 1 means the failure came before a 200 reply, 2 that it came after the
            // stream was opened, while reading or parsing; encoding failures were already given 3
            // above.
            if (isConnected==false){
                RankingScreen.errorCode = 1;
            }
            else {
                RankingScreen.errorCode = 2;
            }
        }
        finally {
            // Runs on success and failure alike; requestUrl is kept while retries remain, and the
            // stream and connection are always closed and dropped.
            if (retryCount <= 0) {
                requestUrl = null;
                retryCount = 0;
            }

            try {
                if (responseStream != null){
                    responseStream.close();
                }
            }
            catch (Exception e) {
            }
            responseStream = null;
            try {
                if (connection != null){
                    connection.close();
                }
            }
            catch (Exception e) {
            }

            connection = null;
        }
    }

    public final void selectRequest(byte type) {
        requestType = type;

		// The prefix has no scheme; direct mode adds baseUrl in front of it in performRequest.
		final String prefix = new StringBuffer(String.valueOf(host)).append("/integral/").toString();
		String url = null;
		switch (requestType) {
            case 0:
                //上传分数的url
				url = new StringBuffer(String.valueOf(prefix)).append("?type=upload").append("&realname=").append(RankingScreen.nameInput).append("&gameid=").append(
																																			  RankingScreen.gameId).append("&cmode=").append(RankingScreen.cmode).append("&integral=").append(RankingScreen.score).append("&pagesize=").append(RankingScreen.pageSize).append("&proid=").append(
																																																																												RankingScreen.proId).append("&mobile=").append(RankingScreen.phoneInput).toString();
				break;
            case 1:
                //查询当前排名以及列表
				url = new StringBuffer(String.valueOf(prefix)).append("?type=query").append("&gameid=").append(RankingScreen.gameId).append(
																														"&pagesize=").append(RankingScreen.pageSize * 5).append("&page=").append((RankingScreen.rank / 5) + 1).toString();
				break;
            default:
                break;
        }
        requestUrl=urlEncode(url);
    }

    /**
     * readUTF expects a two-byte big-endian length before the bytes, so one is added: a 300-byte
     * body gets 0x01, 0x2C in front. Malformed input yields null, which readResponse treats as no
     * reply.
     */
    private static String decodeUtf8Block(byte[] bytes) {
        final int length = bytes.length;
        byte[] buffer = new byte[length + 2];
        buffer[0] = (byte) (length >> 8);
        buffer[1] = (byte) length;
        System.arraycopy(bytes, 0, buffer, 2, length);
        try {
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(buffer));
            return dataInputStream.readUTF();
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Turns one UTF-16 code unit, given as high and low byte, into 1 to 3 UTF-8 bytes. For high
     * 0x4E and low 0x2D the third branch gives 0xE0|0x04 = 0xE4, 0x80|0x38|0 = 0xB8 and 0x80|0x2D
     * = 0xAD.
     */
    private static byte[] encodeUtf8Char(byte high, byte low) {
        byte[] encoded;
        if (high == 0 && (low & 0x80) == 0){
            encoded = new byte[1];
            encoded[0] = low;
        }
        else if ((high & 0xF8) == 0x0) {
            encoded = new byte[2];
            encoded[0] = (byte) (0xC0 | (high & 0x7) << 2 | (low & 0xC0) >> 6);
            encoded[1] = (byte) (0x80 | (low & 0x3F));
        }
        else {
            encoded = new byte[3];
            encoded[0] = (byte) (0xE0 | (high & 0xF0) >> 4);
            encoded[1] = (byte) (0x80 | (high & 0xF) << 2 | (low & 0xC0) >> 6);
            encoded[2] = (byte) (0x80 | (low & 0x3F));
        }
        return encoded;
    }

    private static byte[] toUtf16Bytes(String s) {
        int length = s.length();
        byte[] bytes = new byte[length << 1];

        int n = 0;
        for (int i = 0; i < length; ++i) {
            final char ch = s.charAt(i);
            // Low byte first, which is why urlEncode passes array[i+1] as the high byte.
            bytes[n++] = (byte) (ch & 0xFF);
            bytes[n++] = (byte) (ch >> 8);
        }
        return bytes;
    }

    private static String urlEncode( String s) {
        String encoded="";
        try{
            byte[] array=null;
            if (utf8Mode){
                array=s.getBytes("UTF-8");
                int length = array.length;
                for (int i = 0; i < length; ++i){
                    // Bytes below 0x80 are copied as they are; the others become a percent sign
                    // and two hex digits.
                    if ( (array[i]&0x80) == 0 ){
                        encoded+=(char)array[i];
                    }
                    else {
                        // toHexString sign-extends a negative byte, so 0xE4 gives "ffffffe4" and
                        // only the last two characters are kept, giving "%e4".
                        String hex=Integer.toHexString( array[i] );
                        int len=hex.length();
                        if (len>2){
                            hex=hex.substring(len-2, len);
                        }
                        encoded+="%"+hex;
                    }
                }
            }
            else {
                // Without utf8Mode the same UTF-8 percent-encoding is built by hand from UTF-16
                // units.
                array = toUtf16Bytes(s);
                int length = array.length;
                for (int i = 0; i < length; i += 2) {
                    final byte[] utf8Char = encodeUtf8Char(array[i + 1], array[i]);
                    if ( utf8Char.length != 1 ){
                        for (int j = 0; j < utf8Char.length; j++){
                            String hex=Integer.toHexString(utf8Char[j]);
                            int len=hex.length();
                            if (len>2){
                                hex=hex.substring(len-2, len);
                            }
                            encoded+="%"+hex;
                        }
                    }
                    else {
                        //ASCII字符，不需要转码
                        encoded+=(char)utf8Char[0];
                    }
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return encoded;
    }

    private void readResponse() throws Exception {
        if(response!=null) return;			// 如果有未处理的消息不进入接收状态
        status = 2;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final String s;
        // Reads one byte at a time until end of stream, so the whole body is held in memory.
        for (int n = 0; (n = responseStream.read()) != -1;) {
            byteArrayOutputStream.write(n);
        }
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        if(utf8Mode){
            s=new String(byteArray, "UTF-8");
        }
        else{
            s= decodeUtf8Block(byteArray);
        }
        // A null decode returns with status still 2 and nothing parsed.
        if (s == null) {
            response = null;
            return;
        }
        response = s.trim();
        status = 3;
        parseResult();
        // Status 4 is set only when retries are used up; otherwise it stays 3 and run sends the
        // same URL again.
        if (retryCount <= 0) {
            status = 4;
        }
        try {
            byteArrayOutputStream.close();
        }
        catch (Exception e2) {
        }
        // Clearing response lets the next readResponse pass its check at the top.
        response = null;
    }

    private void parseResult() {
        final String success = extractBetween("<SUCCESS>", "</SUCCESS>");
        if (success == null) {
            return;
        }
        // A reply with a SUCCESS tag uses up one more retry; a value of 0 marks a server-side
        // refusal with errorCode 2 and skips the score list.
        retryCount--;
        if (Integer.parseInt(success) == 0) {
            RankingScreen.errorCode = 2;
            return;
        }
        final String highScore = extractBetween("<HIGHSCORE>", "</HIGHSCORE>");
        if (highScore != null) {
            parseHighScores(highScore);
        }
    }

    private void parseHighScores(final String s) {
        // A body like "3|10$Tom|500$Ann|480" gives rank 3 and totalPages 10 from the first entry,
        // and each later entry is appended to rows as its "|"-split fields; rows is not cleared
        // here.
        final String[] entries = split(s, "$");
        RankingScreen.no_data = entries.length < 2; //应答里没有榜单行
        for (int i = 0; i < entries.length; ++i) {
            if (i == 0) {
                final String[] fields = split(entries[i], "|");
                if (requestType == 0) {
                    RankingScreen.rank = Integer.parseInt(fields[0]);
                }
                RankingScreen.totalPages = Integer.parseInt(fields[1]);
            }
            else {
                RankingScreen.rows.addElement( split(entries[i], "|") );
            }
        }
    }

    private String extractBetween(final String startTag, final String endTag) {
        final String response = this.response;
        // start points just past startTag; null is returned only when endTag is absent.
        final int start = response.indexOf(startTag) + startTag.length();
        final int end = response.indexOf(endTag);
        if (end == -1) {
            return null;
        }
        return response.substring(start, end);
    }

    /**
     * Empty pieces are kept: "a||b" with "|" gives ["a", "", "b"], and a string without the
     * separator gives a one-element array, which parseHighScores counts as having no list rows.
     */
    private static String[] split(final String s, final String separator) {
        int start = 0;
        final Vector vector = new Vector<String>();
        int index;
        while (true) {
            index = s.indexOf(separator, start);
            if (index < 0) {
                break;
            }
            vector.addElement(s.substring(start, index));
            start = index + separator.length();
        }
        vector.addElement(s.substring(start, s.length()));

        final String[] array = new String[vector.size()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = (String) vector.elementAt(i);
        }
        return array;
    }
}
