/*
 * Tests the file transfer service end to end over a real local server and channel. A FileReceiver
 * gets a multi-part file, and both its replies and the bytes it writes are checked. A service base
 * without an override is shown to answer UNIMPLEMENTED, and the generated stubs are checked to
 * keep their kind when copied. Each test starts its own server through start, and stop shuts it
 * down after each test.
 */
package org.apache.ratis.proto;

import static org.apache.ratis.proto.example.ServicesExample.PART_SIZE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import org.apache.ratis.proto.ExperimentsProtos.TransferReplyProto;
import org.apache.ratis.proto.FileTransferExampleServiceGrpc.FileTransferExampleServiceBlockingStub;
import org.apache.ratis.proto.FileTransferExampleServiceGrpc.FileTransferExampleServiceFutureStub;
import org.apache.ratis.proto.FileTransferExampleServiceGrpc.FileTransferExampleServiceImplBase;
import org.apache.ratis.proto.FileTransferExampleServiceGrpc.FileTransferExampleServiceStub;
import org.apache.ratis.proto.example.ServicesExample;
import org.apache.ratis.thirdparty.io.grpc.BindableService;
import org.apache.ratis.thirdparty.io.grpc.ManagedChannel;
import org.apache.ratis.thirdparty.io.grpc.Server;
import org.apache.ratis.thirdparty.io.grpc.Status;
import org.apache.ratis.thirdparty.io.grpc.StatusException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileTransferExampleServiceGrpcTest {
    @TempDir
    Path dir;

    private Server server;
    private ManagedChannel channel;

    private FileTransferExampleServiceStub start(BindableService service) throws Exception {
        server = ServicesExample.startServer(service);
        channel = ServicesExample.openChannel(server.getPort());
        // The 10 second deadline makes a hung stream fail with a status instead of blocking the
        // test.
        return FileTransferExampleServiceGrpc.newStub(channel).withDeadlineAfter(10, TimeUnit.SECONDS);
    }

    @AfterEach
    void stop() {
        // Relies on start having run; every test calls it, so both fields are set.
        channel.shutdownNow();
        server.shutdownNow();
    }

    private Path source(int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with the size makes the content the same on every run for a given size.
        new Random(size).nextBytes(data);
        return Files.write(dir.resolve("source"), data);
    }

    @Test
    void sendDataAnswersEachPartAndWritesTheFile() throws Exception {
        // 8292 bytes: two full parts of PART_SIZE and a last part of 100 bytes.
        Path source = source(2 * PART_SIZE + 100);
        Path target = dir.resolve("target");
        List<TransferReplyProto> replies = new ArrayList<>();

        long total = ServicesExample.sendFile(start(new ServicesExample.FileReceiver(target)), source, replies::add);

        // Replies arrive in part order, with partIds 0, 1 and 2 and the sizes that were sent.
        assertEquals(List.of(reply(0, PART_SIZE), reply(1, PART_SIZE), reply(2, 100)), replies);
        assertEquals(2 * PART_SIZE + 100, total);
        // The target holds exactly the source bytes, so the parts were written in order and
        // nothing was added.
        assertArrayEquals(Files.readAllBytes(source), Files.readAllBytes(target));
    }

    private static TransferReplyProto reply(long partId, long size) {
        return TransferReplyProto.newBuilder().setPartId(partId).setSize(size).build();
    }

    @Test
    void sendDataThatIsNotOverriddenIsUnimplemented() throws Exception {
        // An empty subclass keeps the default sendData, which ends the call with UNIMPLEMENTED.
        FileTransferExampleServiceStub stub = start(new FileTransferExampleServiceImplBase() {
        });
        StatusException e = assertThrows(StatusException.class,
                () -> ServicesExample.sendFile(stub, source(10), reply -> { }));
        assertEquals(Status.Code.UNIMPLEMENTED, e.getStatus().getCode());
    }

    @Test
    void stubsOfEachKindKeepTheirKindWhenCopied() throws Exception {
        start(new FileTransferExampleServiceImplBase() {
        });
        FileTransferExampleServiceStub async = FileTransferExampleServiceGrpc.newStub(channel);
        FileTransferExampleServiceBlockingStub blocking = FileTransferExampleServiceGrpc.newBlockingStub(channel);
        FileTransferExampleServiceFutureStub future = FileTransferExampleServiceGrpc.newFutureStub(channel);
        assertSame(channel, async.getChannel());
        // withWaitForReady returns a copy, which must still be the asynchronous stub type; the
        // blocking and future stubs are checked the same way.
        assertInstanceOf(FileTransferExampleServiceStub.class, async.withWaitForReady());
        assertInstanceOf(FileTransferExampleServiceBlockingStub.class, blocking.withWaitForReady());
        assertInstanceOf(FileTransferExampleServiceFutureStub.class, future.withWaitForReady());
        // The copy carries the option in its call options.
        assertTrue(future.withWaitForReady().getCallOptions().isWaitForReady());
    }
}
