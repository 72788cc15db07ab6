/*
 * Streams an HTTP upload of an agent log into a file chunk by chunk, keeping disk writes off the
 * Netty event loop. channelRead decodes the name and offset query parameters and starts a DB
 * operation; transactionSuccess answers 404 or opens the output through ioOperator, and
 * openLogFileComplete sends 100 Continue if asked and starts writing. Chunks are queued on the
 * event loop and drained by one ioThread task at a time, while auto-read stays off. The end marker
 * commits the file through AgentLogFileService and answers 204; subclasses supply the reference
 * id, path and not-found text.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.IOOperator;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.util.file.FileFactory;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelConfig;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.Future;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractSetLogApiHandler extends BaseApiHandler implements DBOperation {

    private final IOOperator ioOperator;
    private final AgentLogFileService agentLogFileService;

    /**
     * Filled on the event loop and drained by ioThread, hence a concurrent queue; the
     * Unpooled.EMPTY_BUFFER queued by endUpload marks the end of the body.
     */
    private final Queue<ByteBuf> contentQueue;
    /**
     * True while an ioThread task is scheduled or running, so only one task drains the queue at a
     * time and writes stay in order.
     */
    private final AtomicBoolean ioThreadRunning;
    private final FileFactory fileFactory;

    /** query parameter set in decodeRequest */
    private String name;
    /** query parameter set in decodeRequest */
    private long offset;

    /** instance variable checked in transactionSuccess */
    protected boolean found;
    /** instance variable set in channelRead, used in openLogFileComplete */
    private boolean needsContinue;
    /** instance variable set in handlerAdded and restored in handlerRemoved */
    private boolean savedAutoRead;


    /** logFile is set in the IO thread */
    private File logFile;
    /**
     * Reused copy buffer for direct ByteBufs; it only grows, e.g. after an 8192-byte chunk a later
     * 4096-byte chunk reuses the same array.
     */
    private byte cachedBuffer[];
    /**
     * Set after a 400 that closes the channel; later messages are then dropped and released in
     * finally.
     */
    private boolean closingChannel;
    /**
     * Instance variable is updated in the IO thread and read in the event loop to decide
     * whether the IO thread can be started.
     * */
    private volatile OutputStream logFileStream;

    public AbstractSetLogApiHandler(DBOperator dbOperator, IOOperator ioOperator,
            ProtocolSerializer serializer, AgentLogFileService agentLogFileService,
            FileFactory fileFactory) {
        super(dbOperator, serializer);

        ioOperator.getClass();
        agentLogFileService.getClass();
        fileFactory.getClass();

        this.ioOperator = ioOperator;
        this.agentLogFileService = agentLogFileService;
        this.contentQueue = new ConcurrentLinkedQueue<>();
        this.ioThreadRunning = new AtomicBoolean();
        this.fileFactory = fileFactory;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        super.handlerAdded(ctx);
        ChannelConfig config = ctx.channel().config();
        // Turning auto-read off means the channel reads more only when ioThread calls
        // getCtx().read() after draining the queue; the earlier setting is restored in
        // handlerRemoved.
        savedAutoRead = config.isAutoRead();
        config.setAutoRead(false);
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        super.handlerRemoved(ctx);
        // A stream still open or a temp file not yet committed is closed and deleted on the IO
        // side; closeLogFile and commitLogFile null both fields, so a finished upload skips this.
        if (logFileStream != null || logFile != null) {
            ioOperator.run(null, () -> {
                try {
                    closeLogFile();
                } finally {
                    if (!logFile.delete() && logFile.exists()) {
                        getLog().warn(String.format("Unable to remove temporary log file: ch=%s req=%s:%d file={%s}",
                                ctx.channel().id(), requestId, requestAttempt, logFile.getAbsolutePath()));
                    }
                }
            });
        }

        ByteBuf buf;
        // Buffers still queued when the handler goes away are released here, since no ioThread
        // task will release them.
        while (null != (buf = contentQueue.poll())) {
            ReferenceCountUtil.release(buf);
        }
        ctx.channel().config().setAutoRead(savedAutoRead);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        boolean consumed = false;
        try {
            if (closingChannel) {
                return;
            }
            if (msg instanceof HttpRequest) {
                HttpRequest request = (HttpRequest) msg;
                startRequestTiming(request);
                cancelRequestCompleteTimeoutTimer();
                consumed = true;
                try {
                    // Recorded before decoding so the error path below knows whether the client is
                    // still waiting before it sends its body.
                    needsContinue = HttpUtil.is100ContinueExpected(request);
                    initRequestInfo(request);
                    decodeRequest((HttpRequest) msg);
                }
                catch (Exception e) {
                    ChannelFuture future = send400BadRequest(e);
                    // The channel is closed after a 400 only if the client did not ask for 100
                    // Continue; otherwise it is left open.
                    if (!needsContinue) {
                        closingChannel = true;
                        future.addListener(ChannelFutureListener.CLOSE);
                    }
                    return;
                }
                finally {
                    ReferenceCountUtil.release(msg);
                }
                handleRequest();
            }
            if (msg instanceof HttpContent) {
                addUploadContent( (HttpContent) msg);
                consumed = true;
            }
            if (msg instanceof LastHttpContent) {
                endUpload();
                consumed = true;
            }
            // Messages of other types go to the next handler, which then owns them; consumed is
            // set first so finally does not release them a second time.
            if (!consumed) {
                consumed = true;
                ctx.fireChannelRead(msg);
            }
        }
        catch (Throwable e) {
            // Any other failure is answered with 500, and an unconsumed message is still released
            // in finally.
            send500ServerError(e);
        }
        finally {
            if (!consumed) {
                ReferenceCountUtil.release(msg);
            }
        }
    }

    @Override
    public void transactionSuccess() throws Exception {
        assertEventLoop(true);
        if (!found) {
            send404NotFound(notFoundMessage());
        }
        else {
            // openLogFile runs through ioOperator off the event loop, as its assertion demands,
            // and openLogFileComplete then checks it is back on the event loop before replying or
            // writing.
            ioOperator.run(getCtx().executor(), this::openLogFile).addListener(this::openLogFileComplete);
        }
    }

    @Override
    protected void handleRequest() {
        // Runs this handler as a DB operation; transactionSuccess follows on success
        runSelfAsAsyncDBOperation();
    }

    /**
     * channelRead is overridden without calling super, so these FullHttpRequest entry points go
     * unused here and throw if ever reached.
     */
    @Override
    protected void decodeRequest(FullHttpRequest request) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
        throw new UnsupportedOperationException();
    }

    protected abstract String getReferenceId();

    protected abstract String getPath(String requestName);

    protected abstract String notFoundMessage();

    protected void closeLogFile() throws IOException {
        // The field is cleared before closing, so a second call does nothing and addUploadContent
        // and endUpload again see no open stream.
        OutputStream local = logFileStream;
        logFileStream = null;
        if (local != null) {
            local.close();
        }
    }

    private boolean inEventLoop() {
        return getCtx().executor().inEventLoop();
    }

    private File getTempFile() throws IOException {
        return this.agentLogFileService.createTempLogFile();
    }

    /**
     * With arg true the current thread must be the event loop, with false it must not be; the
     * check is skipped for EmbeddedChannel and only runs when Java assertions are enabled.
     */
    private void assertEventLoop(boolean arg) {
        if (!(getCtx().channel() instanceof EmbeddedChannel)) {
            boolean in = inEventLoop();
            assert ((in && arg) || (!in && !arg));
        }
    }

    protected void commitLogFile() throws IOException {
        closeLogFile();
        this.agentLogFileService.uploadLogFile(getReferenceId(), logFile,
                getPath(name));
        // Clearing logFile tells handlerRemoved there is no temp file left to delete.
        logFile = null;
    }

    private void openLogFile() throws IOException {
        assertEventLoop(false);
        logFile = getTempFile();
        // An offset of 0 or more, e.g. offset=1024, appends to the stored log through
        // extendLogFile from there; a missing offset, decoded as -1, writes a fresh temp file
        // instead.
        if (offset >= 0) {
            logFileStream = this.agentLogFileService.extendLogFile(getReferenceId(),
                    getPath(name), offset);
        }
        else {
            logFileStream = fileFactory.createFileOutputStream(logFile);
        }
    }

    private void openLogFileComplete(Future<? super Void> future) {
        assertEventLoop(true);
        if (future.isSuccess()) {
            // 100 Continue is sent only once the output is open, so the body starts arriving when
            // it can be written.
            if (needsContinue) {
                send100Continue();
            }
            // Starts draining any chunks that were queued while the file was being opened.
            runIOThread();
        }
        else {
            send500ServerError(future.cause());
        }
    }

    private void decodeRequest(HttpRequest request) {
        decodeQueryParameters(request.uri());
        // A missing name or one with a .. segment throws, which channelRead answers with 400.
        if (name == null || hasParentSegment(name)) {
            throw new RuntimeException("bad request");
        }
    }

    private static boolean hasParentSegment(String value) {
        // Splits on both / and \, so "logs/../x" is rejected while "a..b" is accepted.
        for (String part : value.split("[/\\\\]")) {
            if ("..".equals(part)) {
                return true;
            }
        }
        return false;
    }

    private void addUploadContent(HttpContent content) {
        assertEventLoop(true);
        ByteBuf buf = content.content();
        if (buf.isReadable()) {
            contentQueue.add(buf);
        }
        else {
            ReferenceCountUtil.release(buf);
        }
        if (logFileStream == null) {
            // We have to wait for the temp file to be opened. Upon opening the temp file
            // the ioThread will be restarted.
        }
        else {
            runIOThread();
        }
    }

    private void endUpload() {
        assertEventLoop(true);
        // ioThread commits the file when it polls this marker, which comes after every earlier
        // chunk.
        contentQueue.add(Unpooled.EMPTY_BUFFER);
        if (logFileStream == null) {
            // We have to wait for the temp file to be opened. Upon opening the temp file
            // the ioThread will be restarted.
        }
        else {
            runIOThread();
        }
    }

    private void runIOThread() {
        // Only the caller that flips the flag from false to true schedules a task, so calls made
        // while one runs add nothing.
        if (ioThreadRunning.compareAndSet(false, true)) {
            ioOperator.run(null, this::ioThread);
        }
    }

    private void ioThread() {
        assert ioThreadRunning.get();
        boolean done = false;
        try {
            // At most 100 buffers are written per task; if more remain, finally schedules a new
            // task.
            for (int i = 0; i < 100; ++i) {
                ByteBuf buf = contentQueue.poll();
                if (buf == null) {
                    return;
                }
                try {
                    // Only the end marker is unreadable here, since addUploadContent releases
                    // empty chunks instead of queueing them.
                    if (!buf.isReadable()) {
                        done = true;
                        finishLog();
                        return;
                    }
                    writeLogContent(buf);
                }
                finally {
                    ReferenceCountUtil.release(buf);
                }
            }
        }
        catch (IllegalArgumentException e) {
            // An IllegalArgumentException is answered as 400 and anything else as 500; done stops
            // any rescheduling or further read.
            done = true;
            send400BadRequest(e);
        }
        catch (Throwable t) {
            done = true;
            send500ServerError(t);
        }
        finally {
            // The flag is cleared before checking the queue, so a chunk added after the last poll,
            // whose runIOThread call still saw the flag set, is picked up by the task scheduled
            // here.
            ioThreadRunning.set(false);
            if (done) {
                return;
            }
            if (!contentQueue.isEmpty()) {
                runIOThread();
            }
            else {
                // With the queue drained and auto-read off, this asks Netty for the next chunk.
                getCtx().read();
            }
        }
    }

    private void writeLogContent(ByteBuf buf) throws IOException {
        int len = buf.readableBytes();
        int off;
        byte array[];
        // Heap buffers are written straight from their backing array; direct ones are first copied
        // into cachedBuffer.
        if (buf.hasArray()) {
            array = buf.array();
            off = buf.arrayOffset() + buf.readerIndex();
        }
        else {
            if (cachedBuffer == null || cachedBuffer.length < len) {
                cachedBuffer = new byte[len];
            }
            array = cachedBuffer;
            buf.getBytes(buf.readerIndex(), array, 0, len);
            off = 0;
        }
        this.logFileStream.write(array, off, len);
    }

    private void finishLog() throws IOException {
        commitLogFile();
        send204NoContent();
    }

    private void decodeQueryParameters(String uri) {
        QueryStringDecoder decoder = new QueryStringDecoder(uri);

        List<String> list = decoder.parameters().get("name");
        if (list == null || list.isEmpty()) {
            name = null;
        }
        else {
            name = list.get(0);
        }

        list = decoder.parameters().get("offset");
        if (list == null || list.isEmpty()) {
            // -1 means no offset and selects a fresh file in openLogFile; a non-numeric value
            // makes parseLong throw NumberFormatException, which channelRead answers with 400.
            offset = -1;
        }
        else {
            offset = Long.parseLong(list.get(0));
        }
    }

    AgentLogFileService getAgentLogFileService() {
        return this.agentLogFileService;
    }

    File getLogFile() {
        return this.logFile;
    }

    void setLogFile(File file) {
        this.logFile = file;
    }

    String getName() {
        return name;
    }

}
