/*
 * Runs one HTTP or HTTPS request on a loader background thread and returns the response as bytes.
 * The bytes are either kept in memory, written straight to a file, or unpacked from a ZIP into the
 * save path's directory. loadInBackground drives each attempt in a fixed order: openConnection,
 * request headers, writeBody for a POST with parameters, connect, checkResponse, then copyStream
 * from openInputStream into the stream from createOutputStream, followed by optional ZIP
 * extraction, Base64 decoding and AES decryption. The mutable fields carry state across retries,
 * so retryCount, receiveSize, contentLength and offsetDownload let an interrupted direct file
 * download continue with a Range request. Failures end with empty data and a numeric responseCode,
 * and only network and body-send failures are retried, after a five-second pause.
 */
package app.net;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.meldavex.jet.JetJniLib;
import com.meldavex.jet.SecureTLSSocketFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

public final class HttpDownloadLoader extends AsyncTaskLoader {
    public final String m_filePath; // 保存先ファイルパス
    public final long m_requestOptions; // リクエストオプション
    public final int m_requestId; // リクエスト識別番号
    public final int m_retryNum; // リトライ回数
    public final int m_timeoutSecond; // タイムアウト秒数
    /**
     * Filled only after a successful attempt, from the connection's header map; the three response
     * header fields stay parallel, so index i of the names matches index i of the values.
     */
    public int m_responseHeaderNum; // レスポンスヘッダ数
    public String[] m_responseHeaderNames; // レスポンスヘッダ一覧
    public String[] m_responseHeaderValues; // レスポンスヘッダ一覧
    public final String m_url; // ダウンロードURL
    /**
     * Sent as the POST body, or appended after '?' as UTF-8 text for GET; several paths read its
     * length, so it is expected to be non-null.
     */
    public final byte[] m_requestParam; // ダウンロード時のリクエストパラメータ
    public final String m_basicUserName; // basic認証用ユーザ名 (BASIC)
    public final String m_basicPassword; // basic認証用パスワード (BASIC)
    public final String m_secretKey; // 暗号化/復号化の鍵 (AES)
    public final String m_binaryParamName; // リクエストパラメータバイナリ用キー名
    public final boolean m_enableNetwork; // ネットワーク接続可否
    public final String m_authHeader; // Authorizationヘッダデータ
    public final int m_requestHeaderNum; // リクエストヘッダ数
    public final String[] m_requestHeaderNames; // リクエストヘッダ一覧
    public final String[] m_requestHeaderValues; // リクエストヘッダ一覧

    /**
     * Last result passed to deliverResult; onStartLoading hands it out again instead of always
     * loading anew.
     */
    public byte[] cachedData; // キャッシュデータ
    /**
     * Read from the response header on a fresh download and kept on resume, so progress and the
     * Range header refer to the full size; it may be -1 when the server sends no length.
     */
    public int contentLength; // コンテンツ長
    public int responseCode; // レスポンスコード
    /**
     * Counts consecutive failed attempts; connect resets it to 0 once a connection succeeds.
     */
    public int retryCount; // リトライカウント
    /**
     * Set between retries when part of a direct file download has arrived; it makes
     * createOutputStream append and loadInBackground send a Range header.
     */
    public boolean offsetDownload; // 途中から受信フラグ
    /**
     * Bytes received so far; after ZIP extraction it is overwritten with the length of the
     * extraction result.
     */
    public int receiveSize; // 受信サイズ
    /**
     * Both are set when loadInBackground starts; updateTime moves forward only when an attempt
     * completes successfully.
     */
    public long startTime;
    public long updateTime;

    /**
     * Every setting comes from the Bundle; request headers are read from indexed keys, so with
     * requestHeaderNum 2 it reads requestHeaderNames0/1 and requestHeaderValues0/1 into parallel
     * arrays.
     */
    public HttpDownloadLoader(Context context, int requestId, Bundle params) {
        super(context);

        m_url = params.getString("urlString");
        m_filePath = params.getString("pathString");
        m_requestOptions = params.getLong("requestOption");
        m_requestId = requestId;

        cachedData = null;
        responseCode = 0;
        retryCount = 0;
        offsetDownload = false;

        m_basicUserName = params.getString("basicUserName");
        m_basicPassword = params.getString("basicPassword");
        m_secretKey = params.getString("secretKey");
        m_requestParam = params.getByteArray("requestParam");
        m_binaryParamName = params.getString("binaryParamName");
        m_authHeader = params.getString("authHeader");
        m_requestHeaderNum = params.getInt("requestHeaderNum");
        m_requestHeaderNames = new String[m_requestHeaderNum];
        m_requestHeaderValues = new String[m_requestHeaderNum];
        for (int i = 0; i < m_requestHeaderNum; ++i) {
            m_requestHeaderNames[i] = params.getString("requestHeaderNames" + i);
            m_requestHeaderValues[i] = params.getString("requestHeaderValues" + i);
        }
        m_retryNum = params.getInt("retryNum");
        m_timeoutSecond = params.getInt("timeoutSecond");
        m_enableNetwork = params.getBoolean("enableNetwork");
    }

    // 復号処理
    public static byte[] decryptAes(byte[] raw, String secretKey) throws CryptoException {
        try {
            // Key length is the secret's character count rounded up to a multiple of 8, then
            // clamped: 10 chars gives 16, 20 gives 24, 40 gives 32, leaving only the three AES key
            // sizes. Unused key bytes stay 0, and the secret's UTF-8 bytes must fit in keySize or
            // the copy throws.
            int keySize = (secretKey.length() + 7) / 8 * 8;
            if (keySize < 16) keySize = 16;
            if (keySize > 32) keySize = 32;
            byte[] key = new byte[keySize];
            Arrays.fill(key, (byte)0);
            System.arraycopy(secretKey.getBytes("UTF-8"), 0, key, 0, secretKey.getBytes("UTF-8").length);

            // Any failure, including a copy overflow or bad padding, is rethrown as
            // CryptoException with only the message kept.
            SecretKeySpec secret = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secret);
            return cipher.doFinal(raw);

        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
    }

    // 暗号処理
    public static byte[] encryptAes(byte[] raw, String secretKey) throws CryptoException {
        try {
            // Key derivation matches decryptAes exactly, so data encrypted here with a secret
            // decrypts there with the same secret.
            int keySize = (secretKey.length() + 7) / 8 * 8;
            if (keySize < 16) keySize = 16;
            if (keySize > 32) keySize = 32;
            byte[] key = new byte[keySize];
            Arrays.fill(key, (byte)0);
            System.arraycopy(secretKey.getBytes("UTF-8"), 0, key, 0, secretKey.getBytes("UTF-8").length);

            SecretKeySpec secret = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secret);
            return cipher.doFinal(raw);

        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
    }

    // 通信受信ストリーム生成
    public static InputStream openInputStream(HttpURLConnection conn) throws NetworkException {
        try {
            // Wrapping the failure as NetworkException makes loadInBackground retry it rather than
            // end the request.
            return conn.getInputStream();
        } catch (Exception e) {
            throw new NetworkException(e.getMessage());
        }
    }

    // ダウンロード可否判断
    public void checkResponse(HttpURLConnection conn) throws ResponseException, NetworkException, SslException, IOException {
        try {
            // Only 200 and 206 pass; any other status stays in responseCode and ends
            // loadInBackground without a retry.
            responseCode = conn.getResponseCode();
            if ((responseCode != HttpURLConnection.HTTP_OK) && (responseCode != HttpURLConnection.HTTP_PARTIAL)) {
                throw new ResponseException(new String("ResponseException"));
            }

            // A full 200 reply means the whole body is coming again, so the resume flag is dropped
            // and counting restarts from zero below.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                offsetDownload = false;
            }

            // On a 206 resume the earlier contentLength and receiveSize are kept, so progress
            // continues from the bytes already saved.
            if (!offsetDownload) {
                // ヘッダよりコンテンツ長値の取得
                contentLength = conn.getContentLength();
                receiveSize = 0;
            }

        } catch (SocketException e) {
            // Socket errors map to the retried NetworkException and TLS errors to the non-retried
            // SslException; other exceptions pass through unchanged and end as code 999.
            throw new NetworkException(e.getMessage());
        } catch (SSLException e) {
            throw new SslException(e.getMessage());
        } catch (Exception e) {
            throw e;
        }
    }

    // サーバ接続
    public void connect(HttpURLConnection conn) throws NetworkException, SslException, IOException {
        try {
            conn.connect();
            // Clearing the counter here makes the retry limit apply to consecutive failures, not
            // to the whole request.
            retryCount = 0;
        } catch (SocketTimeoutException e) {
            throw new NetworkException(e.getMessage());
        } catch (UnknownHostException e) {
            throw new NetworkException(e.getMessage());
        } catch (ConnectException e) {
            throw new NetworkException(e.getMessage());
        } catch (SSLException e) {
            throw new SslException(e.getMessage());
        } catch (Exception e) {
            throw e;
        }
    }

    // 通信Connection生成
    public HttpURLConnection openConnection() throws SslException, IOException {
        URL requestUrl;
        // For POST the parameters go in the body through writeBody, so the URL is used as given.
        if (hasOption(1L)) { // POST
            requestUrl = new URL(m_url);
        } else {
            if (m_requestParam.length > 0) {
                requestUrl = new URL(m_url + "?" + new String(m_requestParam, "UTF-8"));
            } else {
                requestUrl = new URL(m_url);
            }
        }

        // The scheme picks the connection type; any failure while setting up an HTTPS connection
        // becomes SslException, while plain HTTP errors propagate as IOException.
        if (requestUrl.getProtocol().equals("https")) {
            try {
                HttpsURLConnection conn = (HttpsURLConnection)requestUrl.openConnection();
                // オプション未指定時は独自のTLSソケットファクトリを使用
                if (!hasOption(1073741824L)) {
                    conn.setSSLSocketFactory(new SecureTLSSocketFactory());
                }
                conn.setUseCaches(false);
                // m_timeoutSecond covers both connecting and each read, converted to milliseconds:
                // 30 gives 30000.
                conn.setConnectTimeout(m_timeoutSecond * 1000);
                conn.setReadTimeout(m_timeoutSecond * 1000);
                return conn;
            } catch (Exception e) {
                throw new SslException(e.getMessage());
            }

        } else {
            HttpURLConnection conn = (HttpURLConnection)requestUrl.openConnection();
            conn.setUseCaches(false);
            conn.setConnectTimeout(m_timeoutSecond * 1000);
            conn.setReadTimeout(m_timeoutSecond * 1000);
            return conn;
        }
    }

    // 結果の配信
    @Override
    public void deliverResult(Object data) {
        // After reset the result is dropped rather than cached or delivered.
        if (isReset()) {
            if (cachedData != null) {
                cachedData = null;
            }
            return;
        }

        // 配信データのキャッシュ
        cachedData = (byte[])data;

        // The result is cached even while stopped, so onStartLoading can deliver it later.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    // オプションコードの判定
    public boolean hasOption(long option) {
        // Options are bit flags in one long and the argument should be a single bit; with options
        // 3, both hasOption(1L) and hasOption(2L) are true.
        return (m_requestOptions & option) != 0;
    }

    // データフォーマットストリーム生成
    public OutputStream createOutputStream() throws FileException {
        String pathString = m_filePath;

        try {
            // ファイル保存かつZIP展開なしの場合はファイルへ直接書き込む
            if (hasOption(2L) && !hasOption(4096L)) {
                File downloadFile = new File(pathString);
                // A path with no parent directory is rejected; otherwise the directory is created
                // and the file is opened in append mode only while resuming.
                if (downloadFile.getParent() == null) {
                    throw new FileException(new String("FileException : save path error " + pathString));
                } else {
                    File parentDirectory = new File(downloadFile.getParent());
                    if (!parentDirectory.exists()) parentDirectory.mkdirs();
                    return new FileOutputStream(pathString, offsetDownload);
                }
            } else {
                // In-memory buffer used both for plain memory results and for ZIP downloads, which
                // loadInBackground extracts afterwards.
                return new ByteArrayOutputStream();
            }
        } catch (Exception e) {
            // Everything, including the path error above, is rethrown as FileException, which ends
            // the request with code 970.
            throw new FileException(e.getMessage());
        }
    }

    // ダウンロードデータの保存
    public void copyStream(InputStream in, OutputStream out) throws FileException, NetworkException, SslException, IOException {
        // 16 KiB read buffer plus 8 bytes; a read returning 0 or -1 ends the copy.
        byte[] bytes = new byte[16 * 1024 + 8];
        int len;
        long oldTime = System.currentTimeMillis();

        try {
            while (true) {
                len = in.read(bytes);
                if (len <= 0) break;

                // Write failures become FileException and are not retried, unlike the read
                // failures below.
                try {
                    out.write(bytes, 0, len);
                } catch (Exception e) {
                    throw new FileException(e.getMessage());
                }

                // receiveSize accumulates across resumed attempts, because checkResponse clears it
                // only on a fresh download.
                receiveSize += len;
                // Progress goes to the native callback at most once per 30 ms, with the request
                // id, total bytes so far and contentLength.
                if (System.currentTimeMillis() - oldTime > 30) {
                    JetJniLib.networkProgress(m_requestId, receiveSize, contentLength);
                    oldTime = System.currentTimeMillis();
                }
            }

        } catch (SocketException e) {
            // These read-time errors become NetworkException, so loadInBackground retries them
            // after a pause.
            throw new NetworkException(e.getMessage());
        } catch (SocketTimeoutException e) {
            throw new NetworkException(e.getMessage());
        } catch (UnknownHostException e) {
            throw new NetworkException(e.getMessage());
        } catch (ProtocolException e) {
            throw new NetworkException(e.getMessage());
        } catch (SSLException e) {
            throw new SslException(e.getMessage());
        } catch (Exception e) {
            throw e;
        }
    }

    // サーバへデータ送信
    public void writeBody(HttpURLConnection conn) throws WriteException, CryptoException, GameException, IOException {
        try {
            OutputStream out;
            byte[] bytes = m_requestParam;
            String binaryParamName = m_binaryParamName;

            // Output must be enabled before getOutputStream, and getOutputStream itself opens the
            // connection, which is why this runs before connect.
            conn.setDoOutput(true);

            if (hasOption(16384L)) { // JSON
                conn.setRequestProperty("Content-Type", "application/json");
            }

            // Encryption comes before Base64, so the body is Base64 text of the ciphertext;
            // loadInBackground undoes the two steps in reverse order on the response.
            if (bytes.length > 0 && hasOption(8L)) { // 暗号化
                bytes = encryptAes(bytes, m_secretKey);
            }
            if (bytes.length > 0 && hasOption(128L)) { // Base64エンコード
                try {
                    bytes = Base64.encode(bytes, Base64.NO_WRAP);
                } catch (Exception e) {
                    // A Base64 failure here ends the request as code 960 in loadInBackground.
                    throw new GameException(e.getMessage(), 0);
                }
            }

            // The declared length must equal the bytes written: with binaryParamName "data" and 32
            // body bytes, the prefix "data=" adds 5, giving 37.
            int contentLength = bytes.length;
            if (binaryParamName.length() > 0 && hasOption(2048L)) {
                contentLength += new String(binaryParamName + "=").getBytes("UTF-8").length;
            }
            // Fixed-length streaming sends the body without buffering it all first to work out a
            // length header.
            conn.setFixedLengthStreamingMode(contentLength);
            out = new BufferedOutputStream(conn.getOutputStream());
            if (binaryParamName.length() > 0 && hasOption(2048L)) {
                out.write(new String(binaryParamName + "=").getBytes("UTF-8"));
            }

            out.write(bytes);
            out.flush();

        } catch (SocketTimeoutException e) {
            // Timeouts and connect failures while sending become WriteException, which
            // loadInBackground retries like NetworkException.
            throw new WriteException(e.getMessage());
        } catch (UnknownHostException e) {
            throw new WriteException(e.getMessage());
        } catch (ConnectException e) {
            throw new WriteException(e.getMessage());
        } catch (Exception e) {
            throw e;
        }
    }

    // ZIPデータの展開
    public byte[] extractZip(byte[] data) throws UnzipException, IOException {
        // Entries are unpacked under the parent directory of m_filePath; the save file itself is
        // not written in this mode.
        File base = new File(m_filePath);
        String baseDir = base.getParent();
        ZipInputStream in = null;
        BufferedOutputStream out = null;
        // Stays empty when data is null or no .z file exists after extraction.
        byte[] rc = new byte[0];
        byte[] bytes = new byte[16 * 1024];

        try {
            if (data != null) {
                File dataFile = new File(m_filePath);
                if (dataFile.getParent() != null) {
                    File dir = new File(dataFile.getParent());
                    if (!dir.exists()) dir.mkdirs();
                }
                in = new ZipInputStream(new ByteArrayInputStream(data));
                // Without a parent path, the working directory "." is the bound used for the entry
                // check.
                File extractDir = new File(baseDir != null ? baseDir : ".");

                ArrayList<byte[]> tmpFileNameList = new ArrayList<byte[]>();
                int filesize = 0;
                while (true) {
                    ZipEntry entry = in.getNextEntry();
                    if (entry == null) break;
                    File file = new File(baseDir, entry.getName());
                    // Canonical comparison catches names like "../x" that would land outside
                    // extractDir; such an archive fails as UnzipException, code 920.
                    if (!isInsideDirectory(extractDir, file)) {
                        throw new UnzipException(new String("UnzipException : invalid entry name " + entry.getName()));
                    }

                    if (entry.isDirectory()) {
                        if (!file.exists()) file.mkdirs();
                    } else {
                        // .z / .c 以外のファイル名を一覧へ追加
                        if (!((file.getPath().length() > 2) && (file.getPath().charAt(file.getPath().length() - 1) == 'z') && (file.getPath().charAt(file.getPath().length() - 2) == '.'))) {
                            if (!((file.getPath().length() > 2) && (file.getPath().charAt(file.getPath().length() - 1) == 'c') && (file.getPath().charAt(file.getPath().length() - 2) == '.'))) {
                                // Paths are stored as default-charset bytes, and filesize sums
                                // their lengths to size the result array later.
                                tmpFileNameList.add(file.getPath().getBytes());
                                filesize += file.getPath().getBytes().length;
                            }
                        }

                        // Parent directories are created per file, since an entry may come before
                        // its directory entry or have none.
                        if (file.getParentFile() != null) file.getParentFile().mkdirs();
                        out = new BufferedOutputStream(new FileOutputStream(file), (16 * 1024));
                        while (true) {
                            int len = in.read(bytes);
                            if (len == -1) break;
                            out.write(bytes, 0, len);
                        }
                        // Closing the entry before the next getNextEntry and the file after each
                        // entry keeps only one output file open at a time.
                        in.closeEntry();
                        out.close();
                    }
                }
                // The .z file shares the base name up to its first dot: saving to dir/data.tar.zip
                // looks for dir/data.z among the extracted files.
                String zFileName = baseDir + File.separator + base.getName().replaceFirst("\\..*", ".z");
                File zFile = new File(zFileName);
                if (zFile.isFile()) {
                    FileInputStream fis = new FileInputStream(zFile.getPath());
                    int zLength = fis.available();
                    byte[] tmpzlen = String.valueOf(zLength).getBytes();
                    // Result layout is the decimal length of the .z file as text, a 0 byte, the .z
                    // contents, then each listed path followed by a 0 byte; for a 5-byte .z file
                    // and paths of 7 and 3 bytes the size is 5 + 1 + 10 + 2 + 1 = 19.
                    rc = new byte[zLength + tmpzlen.length + filesize + tmpFileNameList.size() + 1];
                    int offset = 0;
                    System.arraycopy(tmpzlen, 0, rc, 0, tmpzlen.length); offset += tmpzlen.length;
                    rc[offset] = 0; ++offset;
                    fis.read(rc, offset, zLength); offset += zLength;
                    fis.close();
                    // The .z file is removed once its contents are in the result.
                    zFile.delete();
                    for(byte[] fileName : tmpFileNameList) {
                        System.arraycopy(fileName, 0, rc, offset, fileName.length); offset += fileName.length;
                        rc[offset] = 0; ++offset;
                    }
                }
            }

        } catch (Exception e) {
            // Any failure, including the entry-name check and file I/O, becomes UnzipException,
            // and finally still closes both streams.
            throw new UnzipException(e.getMessage());
        } finally {
            if (in != null) in.close();
            if (out != null) out.close();
        }

        return rc;
    }

    // 展開先ディレクトリ配下のパスか判定
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        // Both paths are canonicalised, so ".." segments and symbolic links are resolved before
        // comparing.
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Adding the separator stops a sibling such as /data/out2 from matching /data/out.
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }

    // サーバへデータ通信
    @Override
    public byte[] loadInBackground() {
        // Every exit leaves the result in data; failures leave it empty, with responseCode showing
        // which stage failed.
        byte[] data = new byte[0];

        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        // With m_retryNum 2, a request is tried up to three times in a row: retryCount 1 and 2
        // retry, and 3 exceeds the limit.
        int maxRetryNum = m_retryNum;
        startTime = System.currentTimeMillis();
        updateTime = startTime;

        // サーバ接続
        while (true) {
            try {
                // ネットワーク接続不可
                if (!m_enableNetwork) {
                    // Code 950 is also set when retries run out, so both cases look the same to
                    // the caller.
                    responseCode = 950;
                    data = new byte[0];
                    break;
                }

                conn = openConnection();

                if (hasOption(1L)) { // POST
                    conn.setRequestMethod("POST");
                } else {
                    conn.setRequestMethod("GET");
                }

                // Each attempt uses its own connection, which is never kept alive and is
                // disconnected in finally.
                conn.setRequestProperty("Connection", "close");

                // BASIC takes priority; the explicit Authorization header is sent only when BASIC
                // is off.
                if (hasOption(256L)) { // BASIC認証
                    String userPassword = m_basicUserName + ":" + m_basicPassword;
                    String encoding = new String( Base64.encode( userPassword.getBytes() , Base64.NO_WRAP));
                    conn.setRequestProperty("Authorization", "basic " + encoding);
                } else {
                    if (hasOption(32768L)) { // Authorizationヘッダ指定
                        conn.setRequestProperty("Authorization", m_authHeader);
                    }
                }

                // offsetDownload is set only by the retry handlers, so this Range request never
                // goes out on the first try.
                if (offsetDownload && (contentLength > 0)) {
                    conn.setRequestProperty("Range", String.format("bytes=%d-%d", receiveSize, contentLength));
                }

                // Caller headers are set last, so one with the same name replaces the Connection,
                // Authorization or Range value set above.
                for (int i = 0; i < m_requestHeaderNum; ++i) {
                    conn.setRequestProperty(m_requestHeaderNames[i], m_requestHeaderValues[i]);
                }

                // サーバへデータ送信
                if (hasOption(1L) && (m_requestParam.length > 0)) {
                    writeBody(conn);
                }

                // For a POST the body write already opened the connection; connect then adds no
                // new connection but still resets retryCount.
                connect(conn);
                checkResponse(conn);

                in = openInputStream(conn);
                // createOutputStream reads offsetDownload before it is cleared, so a resumed file
                // is appended to; clearing it right after means a later retry resumes only if a
                // retry handler sets it again.
                out = createOutputStream();
                offsetDownload = false;
                copyStream(in, out);

                // Direct file saves return empty data, and ZIP mode returns the extraction result
                // instead of the raw bytes.
                if (hasOption(2L)) { // ファイル保存
                    if (hasOption(4096L)) { // ZIP展開
                        ByteArrayOutputStream bos;
                        bos = (ByteArrayOutputStream)out;
                        byte[] retData = bos.toByteArray();

                        data = extractZip(retData);

                        receiveSize = data.length;
                    }
                } else {
                    ByteArrayOutputStream bos;
                    bos = (ByteArrayOutputStream)out;
                    data = bos.toByteArray();
                }

                // 応答ヘッダ情報の取得
                Map<String, List<String>> headerFields = conn.getHeaderFields();
                // Several values for one header are joined with single spaces, so two values "a"
                // and "b" become "a b".
                m_responseHeaderNum = headerFields.size();
                m_responseHeaderNames = headerFields.keySet().toArray(new String[0]);
                m_responseHeaderValues = new String[m_responseHeaderNum];
                for (int i = 0; i < m_responseHeaderNum; ++i) {
                    List<String> valueList = headerFields.get(m_responseHeaderNames[i]);
                    StringBuilder sb = new StringBuilder();
                    for (int j = 0; j < valueList.size(); ++j) {
                        sb.append(valueList.get(j));
                        if ((j + 1) < valueList.size()) {
                            sb.append(" ");
                        }
                    }
                    m_responseHeaderValues[i] = sb.toString();
                }

                // Decoding and decryption apply to any non-empty result, including a ZIP
                // extraction result.
                if ((data.length > 0) && hasOption(64L)) { // Base64デコード
                    try {
                        data = Base64.decode(data, Base64.NO_WRAP);
                    } catch (Exception e) {
                        throw new GameException(e.getMessage());
                    }
                }

                if ((data.length > 0) && hasOption(4L)) { // 復号
                    data = decryptAes(data, m_secretKey);
                }

                updateTime = System.currentTimeMillis();
                break;
            } catch (ResponseException e) {
                // The HTTP status from checkResponse stays in responseCode, and the request is not
                // retried.
                data = new byte[0];
                break;
            } catch (CryptoException e) {
                // Each non-retried failure class has its own code: 980 crypto, 960 Base64, 970
                // file, 920 unzip, 940 TLS and 999 anything else.
                responseCode = 980;
                data = new byte[0];
                break;
            } catch (GameException e) {
                responseCode = 960;
                data = new byte[0];
                break;
            } catch (FileException e) {
                responseCode = 970;
                data = new byte[0];
                break;
            } catch (UnzipException e) {
                responseCode = 920;
                data = new byte[0];
                break;
            } catch (SslException e) {
                responseCode = 940;
                data = new byte[0];
                break;
            } catch (NetworkException e) {
                // Failures while opening, connecting or reading retry after 5 s; an interrupt
                // during the pause is ignored and the retry goes ahead.
                ++retryCount;
                if (retryCount > maxRetryNum) {
                    responseCode = 950;
                    data = new byte[0];
                    break;
                } else {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ie) {
                    }
                    // Only a file written directly resumes; a ZIP is received in memory and starts again.
                    if (hasOption(2L) && !hasOption(4096L) && (receiveSize > 0)) {
                        offsetDownload = true;
                    }
                }
            } catch (WriteException e) {
                // Body-send failures share the retry counter and limit with network failures.
                ++retryCount;
                if (retryCount > maxRetryNum) {
                    responseCode = 950;
                    data = new byte[0];
                    break;
                } else {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ie) {
                    }
                    // Only a file written directly resumes; a ZIP is received in memory and starts again.
                    if (hasOption(2L) && !hasOption(4096L) && (receiveSize > 0)) {
                        offsetDownload = true;
                    }
                }
            } catch (Exception e) {
                responseCode = 999;
                data = new byte[0];
                break;
            } finally {
                // Runs after every attempt, success or not, so each retry opens a new connection
                // and new streams.
                if (conn != null) {
                    try { conn.disconnect(); } catch (Exception e) { }
                    conn = null;
                }
                if (in != null) {
                    try { in.close(); } catch (Exception e) { in = null; }
                }
                if (out != null) {
                    try { out.close(); } catch (Exception e) { out = null; }
                }
            }
        }

        return data;
    }

    // ローダの開始を検知します。
    @Override
    public void onStartLoading() {
        // A cached result is handed out again to a started loader; a new load runs only when
        // content changed or nothing is cached.
        if (cachedData != null) {
            // ローダがリセットされていれば
            if (isReset()) {
                // リソースを解放します。
                if (cachedData != null) {
                    cachedData = null;
                }
            } else {
                // 古いデータを参照させます。
                byte[] old = cachedData;
                // データを cachedData に代入します。
                cachedData = old;

                // ローダが開始されていれば
                if (isStarted()) {
                    // Activity はデータを受け取るため、配信メソッドを実行します。
                    super.deliverResult(old);
                }
            }
        }

        // A pending content change forces a new request even when a cached result was just
        // delivered.
        if (takeContentChanged() || (cachedData == null)) {
            forceLoad();
        }
    }

    // ローダの停止を検知します。
    @Override
    public void onStopLoading() {
        // Stopping asks any load in progress to cancel.
        super.onStopLoading();

        cancelLoad();
    }

    // ローダのリセットを検知します。
    @Override
    public void onReset() {
        // Reset reuses the stop logic; cachedData is cleared by deliverResult or onStartLoading
        // once isReset() is true.
        super.onReset();
        onStopLoading();
    }
}
