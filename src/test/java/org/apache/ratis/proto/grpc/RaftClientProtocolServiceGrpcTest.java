/*
 * Tests the client protocol service over a real local server and channel, using
 * ServicesExample.sendTexts as the client. The echo service must answer the ordered stream in
 * order, with matching call ids. A service that overrides only unordered must echo on that method
 * and answer ordered with UNIMPLEMENTED. The generated stubs must keep their kind when copied.
 * Each test starts its own server, and stop shuts it down afterwards.
 */
package org.apache.ratis.proto.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.apache.ratis.proto.RaftProtos.RaftClientReplyProto;
import org.apache.ratis.proto.RaftProtos.RaftClientRequestProto;
import org.apache.ratis.proto.example.ServicesExample;
import org.apache.ratis.proto.grpc.RaftClientProtocolServiceGrpc.RaftClientProtocolServiceBlockingStub;
import org.apache.ratis.proto.grpc.RaftClientProtocolServiceGrpc.RaftClientProtocolServiceFutureStub;
import org.apache.ratis.proto.grpc.RaftClientProtocolServiceGrpc.RaftClientProtocolServiceImplBase;
import org.apache.ratis.proto.grpc.RaftClientProtocolServiceGrpc.RaftClientProtocolServiceStub;
import org.apache.ratis.thirdparty.io.grpc.BindableService;
import org.apache.ratis.thirdparty.io.grpc.ManagedChannel;
import org.apache.ratis.thirdparty.io.grpc.Server;
import org.apache.ratis.thirdparty.io.grpc.Status;
import org.apache.ratis.thirdparty.io.grpc.StatusException;
import org.apache.ratis.thirdparty.io.grpc.stub.StreamObserver;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RaftClientProtocolServiceGrpcTest {
    /**
     * sendTexts numbers these 1, 2 and 3, and the expected strings rely on that.
     */
    private static final List<String> TEXTS = List.of("one", "two", "three");

    private Server server;
    private ManagedChannel channel;

    private RaftClientProtocolServiceStub start(BindableService service) throws Exception {
        server = ServicesExample.startServer(service);
        channel = ServicesExample.openChannel(server.getPort());
        // The deadline is fixed when the stub is made, so every call on this stub shares the same
        // 10 second window.
        return RaftClientProtocolServiceGrpc.newStub(channel).withDeadlineAfter(10, TimeUnit.SECONDS);
    }

    @AfterEach
    void stop() {
        channel.shutdownNow();
        server.shutdownNow();
    }

    /**
     * Renders replies as callId:content joined by spaces, for example "1:one 2:two", so a whole
     * reply list compares as one string.
     */
    private static String describe(List<RaftClientReplyProto> replies) {
        return replies.stream()
                .map(reply -> reply.getCallId() + ":" + reply.getContent().toStringUtf8())
                .collect(Collectors.joining(" "));
    }

    @Test
    void orderedAnswersEachRequestInOrder() throws Exception {
        RaftClientProtocolServiceStub stub = start(new ServicesExample.EchoClientProtocol());
        List<RaftClientReplyProto> replies = new ArrayList<>();

        ServicesExample.sendTexts(stub::ordered, TEXTS, replies::add);

        // Echo replies keep each request's callId and content and arrive in the order they were
        // sent.
        assertEquals("1:one 2:two 3:three", describe(replies));
    }

    @Test
    void unorderedReachesOnlyTheUnorderedMethod() throws Exception {
        RaftClientProtocolServiceStub stub = start(new RaftClientProtocolServiceImplBase() {
            @Override
            public StreamObserver<RaftClientRequestProto> unordered(
                    StreamObserver<RaftClientReplyProto> replies) {
                // Delegates to the echo handler, so unordered behaves like the example service
                // while ordered keeps the base behavior.
                return new ServicesExample.EchoClientProtocol().unordered(replies);
            }
        });
        List<RaftClientReplyProto> replies = new ArrayList<>();

        ServicesExample.sendTexts(stub::unordered, TEXTS, replies::add);

        assertEquals("1:one 2:two 3:three", describe(replies));
        // The same stub reaches ordered, which this service does not override, so the call ends
        // with UNIMPLEMENTED, rethrown by Replies.await.
        StatusException e = assertThrows(StatusException.class,
                () -> ServicesExample.sendTexts(stub::ordered, TEXTS, reply -> { }));
        assertEquals(Status.Code.UNIMPLEMENTED, e.getStatus().getCode());
    }

    @Test
    void stubsOfEachKindKeepTheirKindWhenCopied() throws Exception {
        start(new ServicesExample.EchoClientProtocol());
        RaftClientProtocolServiceStub async = RaftClientProtocolServiceGrpc.newStub(channel);
        RaftClientProtocolServiceBlockingStub blocking = RaftClientProtocolServiceGrpc.newBlockingStub(channel);
        RaftClientProtocolServiceFutureStub future = RaftClientProtocolServiceGrpc.newFutureStub(channel);
        assertSame(channel, async.getChannel());
        // Each copy made by withWaitForReady keeps the concrete stub type it was made from.
        assertInstanceOf(RaftClientProtocolServiceStub.class, async.withWaitForReady());
        assertInstanceOf(RaftClientProtocolServiceBlockingStub.class, blocking.withWaitForReady());
        assertInstanceOf(RaftClientProtocolServiceFutureStub.class, future.withWaitForReady());
        // The future stub's copy has waitForReady set in its call options.
        assertTrue(future.withWaitForReady().getCallOptions().isWaitForReady());
    }
}
