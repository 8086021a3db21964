/*
 * Runs both example gRPC services in one process and drives them as a client. main binds a
 * FileReceiver and an EchoClientProtocol to one Netty server on a free local port and opens a
 * plaintext channel to it. It then streams the SOURCE file through sendFile, and streams the TEXT
 * arguments through sendTexts on the ordered and then the unordered method. Both senders push all
 * their messages, close their half of the stream and then block in Replies.await until the server
 * ends the call, so every reply has reached its consumer before the sender returns. A call that
 * fails comes back as a StatusException carrying the server's status.
 */
package org.apache.ratis.proto.example;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import org.apache.ratis.proto.ExperimentsProtos.TransferMsgProto;
import org.apache.ratis.proto.ExperimentsProtos.TransferReplyProto;
import org.apache.ratis.proto.FileTransferExampleServiceGrpc;
import org.apache.ratis.proto.FileTransferExampleServiceGrpc.FileTransferExampleServiceStub;
import org.apache.ratis.proto.RaftProtos.RaftClientReplyProto;
import org.apache.ratis.proto.RaftProtos.RaftClientRequestProto;
import org.apache.ratis.proto.grpc.RaftClientProtocolServiceGrpc;
import org.apache.ratis.proto.grpc.RaftClientProtocolServiceGrpc.RaftClientProtocolServiceStub;
import org.apache.ratis.thirdparty.com.google.protobuf.ByteString;
import org.apache.ratis.thirdparty.io.grpc.BindableService;
import org.apache.ratis.thirdparty.io.grpc.ManagedChannel;
import org.apache.ratis.thirdparty.io.grpc.Server;
import org.apache.ratis.thirdparty.io.grpc.Status;
import org.apache.ratis.thirdparty.io.grpc.StatusException;
import org.apache.ratis.thirdparty.io.grpc.netty.NettyChannelBuilder;
import org.apache.ratis.thirdparty.io.grpc.netty.NettyServerBuilder;
import org.apache.ratis.thirdparty.io.grpc.stub.StreamObserver;

/**
 * Example caller of both services: it serves them on 127.0.0.1 at a free port, sends SOURCE to the
 * file transfer service, which writes it to TARGET, and sends each TEXT on an ordered and then an
 * unordered client protocol stream, printing every reply.
 */
public final class ServicesExample {
    /** The most bytes that one file part carries. */
    public static final int PART_SIZE = 4096;

    private ServicesExample() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        // SOURCE and TARGET are required; exit code 2 marks a usage error, and it happens before
        // any server is started.
        if (args.length < 2) {
            System.err.println("usage: ServicesExample SOURCE TARGET [TEXT...]");
            System.exit(2);
        }
        // Arguments after the first two are the texts; with exactly two arguments the sublist is
        // empty, and each text stream then sends only its completion and no requests.
        List<String> texts = Arrays.asList(args).subList(2, args.length);
        // The receiver writes to TARGET, so the bytes read from SOURCE end up at that path on the
        // same machine.
        Server server = startServer(new FileReceiver(Paths.get(args[1])), new EchoClientProtocol());
        // The port is read back from the started server, because the server was bound to port 0.
        ManagedChannel channel = openChannel(server.getPort());
        int exitStatus = 0;
        try {
            long total = sendFile(FileTransferExampleServiceGrpc.newStub(channel), Paths.get(args[0]),
                    reply -> System.out.println("part " + reply.getPartId() + ": " + reply.getSize() + " bytes"));
            System.out.println("total: " + total + " bytes");
            RaftClientProtocolServiceStub stub = RaftClientProtocolServiceGrpc.newStub(channel);
            // The same texts go first over the ordered method and then over the unordered one;
            // each sendTexts call waits for its stream to end before the next one starts.
            sendTexts(stub::ordered, texts, reply -> print("ordered", reply));
            sendTexts(stub::unordered, texts, reply -> print("unordered", reply));
        } catch (StatusException e) {
            System.err.println("error: " + e.getMessage());
            exitStatus = 1;
        } finally {
            // Channel and server are shut down on every path, each waited on for at most 5
            // seconds.
            channel.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
            server.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
        }
        // System.exit runs after the finally block, so a failing run still releases the channel
        // and the server first.
        if (exitStatus != 0) {
            System.exit(exitStatus);
        }
    }

    private static void print(String stream, RaftClientReplyProto reply) {
        System.out.println(stream + " " + reply.getCallId() + ": " + reply.getContent().toStringUtf8());
    }

    /** Starts a Netty server on 127.0.0.1 at a free port with the given services bound. */
    public static Server startServer(BindableService... services) throws IOException {
        // Port 0 lets the operating system choose a free port; callers read it from Server.getPort
        // after start.
        NettyServerBuilder builder = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 0));
        for (BindableService service : services) {
            builder.addService(service);
        }
        // start binds the port and throws IOException if it cannot.
        return builder.build().start();
    }

    /** Opens a plaintext channel to the given port on 127.0.0.1. */
    public static ManagedChannel openChannel(int port) {
        // Plaintext matches the server, which is built without TLS.
        return NettyChannelBuilder.forAddress("127.0.0.1", port).usePlaintext().build();
    }

    /**
     * Streams the file in parts of PART_SIZE bytes, with partId counting from 0, hands each reply
     * to onReply and returns the bytes that the replies count once the server completes.
     */
    public static long sendFile(FileTransferExampleServiceStub stub, Path source,
            Consumer<TransferReplyProto> onReply) throws IOException, StatusException, InterruptedException {
        // A one-element array, because the lambda below cannot assign a local variable; it is read
        // only after await returns.
        long[] total = {0};
        Replies<TransferReplyProto> replies = new Replies<>(reply -> {
            total[0] += reply.getSize();
            onReply.accept(reply);
        });
        try (InputStream in = Files.newInputStream(source)) {
            // Opening the call registers replies as the observer of the server's answers; parts
            // are then pushed on the returned observer.
            StreamObserver<TransferMsgProto> parts = stub.sendData(replies);
            byte[] data;
            // readNBytes blocks until it has PART_SIZE bytes or reaches end of file, so every part
            // but the last is full and an empty array ends the loop. For 2 * 4096 + 100 bytes this
            // sends parts 0 and 1 of 4096 bytes, then part 2 of 100 bytes, then stops. An empty
            // file sends no parts at all.
            for (long partId = 0; (data = in.readNBytes(PART_SIZE)).length > 0; partId++) {
                parts.onNext(TransferMsgProto.newBuilder()
                        .setPartId(partId)
                        .setData(ByteString.copyFrom(data))
                        .build());
            }
            // Completing the request side lets the server finish the call; the input file is
            // closed before the wait below.
            parts.onCompleted();
        }
        // Blocks until the server completes or fails the call; a failure is rethrown as
        // StatusException and no total is returned.
        replies.await();
        return total[0];
    }

    /**
     * Sends each text as a request with callId 1, 2, ... on one stream that call opens, and hands
     * each reply to onReply until the server completes.
     */
    public static void sendTexts(
            Function<StreamObserver<RaftClientReplyProto>, StreamObserver<RaftClientRequestProto>> call,
            List<String> texts, Consumer<RaftClientReplyProto> onReply)
            throws StatusException, InterruptedException {
        Replies<RaftClientReplyProto> replies = new Replies<>(onReply);
        // call is a stub method such as stub::ordered, which opens the stream with replies as the
        // observer of its answers.
        StreamObserver<RaftClientRequestProto> requests = call.apply(replies);
        for (int i = 0; i < texts.size(); i++) {
            // Call ids count from 1, so the first text gets callId 1 and the third gets 3; the
            // content is the text encoded as UTF-8.
            requests.onNext(RaftClientRequestProto.newBuilder()
                    .setCallId(i + 1)
                    .setContent(ByteString.copyFromUtf8(texts.get(i)))
                    .build());
        }
        // Ending the request side is what lets an echoing server complete its own side, which
        // releases the await below.
        requests.onCompleted();
        replies.await();
    }

    /** Hands each reply of a stream to a consumer and lets the caller wait for the stream's end. */
    public static final class Replies<T> implements StreamObserver<T> {
        private final Consumer<T> onReply;
        /**
         * Completed normally by onCompleted or exceptionally by onError, whichever ends the
         * stream; await blocks on it.
         */
        private final CompletableFuture<Void> done = new CompletableFuture<>();

        public Replies(Consumer<T> onReply) {
            this.onReply = onReply;
        }

        @Override
        public void onNext(T reply) {
            onReply.accept(reply);
        }

        @Override
        public void onError(Throwable t) {
            done.completeExceptionally(t);
        }

        @Override
        public void onCompleted() {
            done.complete(null);
        }

        /** Waits for the stream to end, and throws the status that it ended with if not OK. */
        public void await() throws StatusException, InterruptedException {
            try {
                done.get();
            } catch (ExecutionException e) {
                // get wraps the stream's error in an ExecutionException. Status.fromThrowable
                // finds the gRPC status in the cause chain, or yields UNKNOWN when there is none,
                // and asException turns it into a checked StatusException.
                throw Status.fromThrowable(e.getCause()).asException();
            }
        }
    }

    /**
     * Writes the data of each part it receives to the target file, in the order received, and
     * answers each part with its partId and size.
     */
    public static final class FileReceiver extends FileTransferExampleServiceGrpc.FileTransferExampleServiceImplBase {
        private final Path target;

        public FileReceiver(Path target) {
            this.target = target;
        }

        @Override
        public StreamObserver<TransferMsgProto> sendData(StreamObserver<TransferReplyProto> replies) {
            return new StreamObserver<>() {
                // Null when the target could not be opened; failed is set in that case.
                private OutputStream out;
                // Set once an error has been sent on replies. After that, onNext and onCompleted
                // return at once, so nothing more is sent on a reply stream that has already
                // ended.
                private boolean failed;

                {
                    try {
                        // The target is created, or truncated if it exists, as soon as the call
                        // starts, before any part arrives.
                        out = Files.newOutputStream(target);
                    } catch (IOException e) {
                        fail("cannot open", e);
                    }
                }

                @Override
                public void onNext(TransferMsgProto part) {
                    if (failed) {
                        return;
                    }
                    try {
                        // Data is written before the reply is sent, so a reply for a part means
                        // its bytes reached the output stream.
                        part.getData().writeTo(out);
                        replies.onNext(TransferReplyProto.newBuilder()
                                .setPartId(part.getPartId())
                                .setSize(part.getData().size())
                                .build());
                    } catch (IOException e) {
                        // The stream is closed before the error is reported, so the file handle is
                        // released even though the call ends in failure.
                        closeQuietly();
                        fail("cannot write", e);
                    }
                }

                @Override
                public void onError(Throwable t) {
                    // The client ended the call with an error; the partly written file is closed
                    // and left as it is, and no reply is sent.
                    closeQuietly();
                }

                @Override
                public void onCompleted() {
                    if (failed) {
                        return;
                    }
                    try {
                        // Closing before completing means the file is closed by the time the
                        // client sees the stream end.
                        out.close();
                        replies.onCompleted();
                    } catch (IOException e) {
                        // A failure to close still ends the call with an error instead of a
                        // completion.
                        fail("cannot close", e);
                    }
                }

                // Ends the call with INTERNAL, and the description names the step, the target path
                // and the exception.
                private void fail(String what, IOException e) {
                    failed = true;
                    replies.onError(Status.INTERNAL.withDescription(what + " " + target + ": " + e)
                            .asRuntimeException());
                }

                private void closeQuietly() {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        // The call already ends with an error.
                    }
                }
            };
        }
    }

    /** Answers every request on either stream with a reply of the same callId and content. */
    public static final class EchoClientProtocol extends RaftClientProtocolServiceGrpc.RaftClientProtocolServiceImplBase {
        @Override
        public StreamObserver<RaftClientRequestProto> ordered(StreamObserver<RaftClientReplyProto> replies) {
            // Both methods share one echo handler, so they differ only in which method the client
            // calls.
            return echo(replies);
        }

        @Override
        public StreamObserver<RaftClientRequestProto> unordered(StreamObserver<RaftClientReplyProto> replies) {
            return echo(replies);
        }

        private static StreamObserver<RaftClientRequestProto> echo(StreamObserver<RaftClientReplyProto> replies) {
            return new StreamObserver<>() {
                @Override
                public void onNext(RaftClientRequestProto request) {
                    // Each request is answered at once with its own callId and content, so replies
                    // come back in request order on each stream.
                    replies.onNext(RaftClientReplyProto.newBuilder()
                            .setCallId(request.getCallId())
                            .setContent(request.getContent())
                            .build());
                }

                @Override
                public void onError(Throwable t) {
                }

                @Override
                public void onCompleted() {
                    // Completing the reply stream only after the client completes its side is what
                    // ends the wait in sendTexts.
                    replies.onCompleted();
                }
            };
        }
    }
}
