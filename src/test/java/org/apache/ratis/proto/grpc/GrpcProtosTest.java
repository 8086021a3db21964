/*
 * Checks the generated descriptors that tie the gRPC service classes to their proto schemas. One
 * test walks the GrpcProtos file descriptor: it must declare exactly three services, in the order
 * given, and each method's request and response types must come from the RaftProtos file. The
 * other test covers the client protocol service and the file transfer example service. For each,
 * it checks that the service descriptor's schema object resolves to the right file, service name
 * and per-method input and output types.
 */
package org.apache.ratis.proto.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.ratis.proto.ExperimentsProtos;
import org.apache.ratis.proto.FileTransferExampleServiceGrpc;
import org.apache.ratis.proto.RaftProtos;
import org.apache.ratis.thirdparty.com.google.protobuf.Descriptors;
import org.apache.ratis.thirdparty.io.grpc.MethodDescriptor;
import org.apache.ratis.thirdparty.io.grpc.ServiceDescriptor;
import org.apache.ratis.thirdparty.io.grpc.protobuf.ProtoFileDescriptorSupplier;
import org.apache.ratis.thirdparty.io.grpc.protobuf.ProtoMethodDescriptorSupplier;
import org.apache.ratis.thirdparty.io.grpc.protobuf.ProtoServiceDescriptorSupplier;
import org.junit.jupiter.api.Test;

class GrpcProtosTest {

    @Test
    void descriptorResolvesEveryMessageInRaftProto() {
        Descriptors.FileDescriptor file = GrpcProtos.getDescriptor();
        assertEquals(List.of("RaftClientProtocolService", "RaftServerProtocolService", "AdminProtocolService"),
                file.getServices().stream().map(Descriptors.ServiceDescriptor::getName).collect(Collectors.toList()));
        for (Descriptors.ServiceDescriptor service : file.getServices()) {
            for (Descriptors.MethodDescriptor method : service.getMethods()) {
                // assertSame compares by identity, so the types must belong to the very descriptor
                // of the RaftProtos file, not just an equal one; the method's full name is the
                // failure message.
                assertSame(RaftProtos.getDescriptor(), method.getInputType().getFile(), method.getFullName());
                assertSame(RaftProtos.getDescriptor(), method.getOutputType().getFile(), method.getFullName());
            }
        }
    }

    @Test
    void serviceDescriptorsCarryResolvableSchemas() {
        assertSchema(RaftClientProtocolServiceGrpc.getServiceDescriptor(), GrpcProtos.getDescriptor(),
                "RaftClientProtocolService", Map.of("ordered", RaftProtos.RaftClientRequestProto.getDescriptor(),
                        "unordered", RaftProtos.RaftClientRequestProto.getDescriptor()),
                RaftProtos.RaftClientReplyProto.getDescriptor());
        assertSchema(FileTransferExampleServiceGrpc.getServiceDescriptor(), ExperimentsProtos.getDescriptor(),
                "FileTransferExampleService", Map.of("sendData", ExperimentsProtos.TransferMsgProto.getDescriptor()),
                ExperimentsProtos.TransferReplyProto.getDescriptor());
    }

    private static void assertSchema(ServiceDescriptor service, Descriptors.FileDescriptor file, String name,
            Map<String, Descriptors.Descriptor> inputs, Descriptors.Descriptor output) {
        Object schema = service.getSchemaDescriptor();
        // The schema object is cast to each supplier interface; a schema of another type fails the
        // test with a ClassCastException.
        assertSame(file, ((ProtoFileDescriptorSupplier) schema).getFileDescriptor());
        assertEquals(name, ((ProtoServiceDescriptorSupplier) schema).getServiceDescriptor().getName());
        // Equal counts, together with the per-name lookup below, mean every method is expected and
        // none is missing.
        assertEquals(inputs.size(), service.getMethods().size());
        for (MethodDescriptor<?, ?> method : service.getMethods()) {
            Descriptors.MethodDescriptor proto =
                    ((ProtoMethodDescriptorSupplier) method.getSchemaDescriptor()).getMethodDescriptor();
            // The gRPC method's bare name must equal the proto method's name, which is also the
            // key into inputs.
            assertEquals(method.getBareMethodName(), proto.getName());
            assertSame(inputs.get(proto.getName()), proto.getInputType());
            // Every method of one service is expected to return the same output type.
            assertSame(output, proto.getOutputType());
        }
    }
}
