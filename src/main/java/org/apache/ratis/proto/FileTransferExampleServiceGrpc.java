/*
 * Defines the client and server plumbing for one bidirectional streaming RPC, sendData. In it a
 * client streams TransferMsgProto messages and the server streams back TransferReplyProto
 * messages. getSendDataMethod lazily builds the method descriptor that every other path shares:
 * the async stub opens calls with it, bindService registers it, and getServiceDescriptor adds it
 * to the service descriptor. A server subclasses FileTransferExampleServiceImplBase and overrides
 * sendData, and bindService routes each incoming call through MethodHandlers by a numeric method
 * id. The blocking and future stubs carry no RPC methods.
 */
package org.apache.ratis.proto;

import org.apache.ratis.thirdparty.com.google.protobuf.Descriptors;
import org.apache.ratis.thirdparty.io.grpc.BindableService;
import org.apache.ratis.thirdparty.io.grpc.CallOptions;
import org.apache.ratis.thirdparty.io.grpc.Channel;
import org.apache.ratis.thirdparty.io.grpc.MethodDescriptor;
import org.apache.ratis.thirdparty.io.grpc.ServerServiceDefinition;
import org.apache.ratis.thirdparty.io.grpc.ServiceDescriptor;
import org.apache.ratis.thirdparty.io.grpc.protobuf.ProtoFileDescriptorSupplier;
import org.apache.ratis.thirdparty.io.grpc.protobuf.ProtoMethodDescriptorSupplier;
import org.apache.ratis.thirdparty.io.grpc.protobuf.ProtoServiceDescriptorSupplier;
import org.apache.ratis.thirdparty.io.grpc.protobuf.ProtoUtils;
import org.apache.ratis.thirdparty.io.grpc.stub.AbstractAsyncStub;
import org.apache.ratis.thirdparty.io.grpc.stub.AbstractBlockingStub;
import org.apache.ratis.thirdparty.io.grpc.stub.AbstractFutureStub;
import org.apache.ratis.thirdparty.io.grpc.stub.AbstractStub;
import org.apache.ratis.thirdparty.io.grpc.stub.ClientCalls;
import org.apache.ratis.thirdparty.io.grpc.stub.ServerCalls;
import org.apache.ratis.thirdparty.io.grpc.stub.StreamObserver;
import org.apache.ratis.thirdparty.io.grpc.stub.annotations.GrpcGenerated;
import org.apache.ratis.thirdparty.io.grpc.stub.annotations.RpcMethod;

@GrpcGenerated
public final class FileTransferExampleServiceGrpc {

    private FileTransferExampleServiceGrpc() {
    }

    /**
     * Joined with "/" and the method name, this forms the full method name, for example
     * ratis.experiments.FileTransferExampleService/sendData.
     */
    public static final String SERVICE_NAME = "ratis.experiments.FileTransferExampleService";

    // Static method descriptors that strictly reflect the proto.
    private static volatile MethodDescriptor<ExperimentsProtos.TransferMsgProto,
            ExperimentsProtos.TransferReplyProto> getSendDataMethod;

    /**
     * Creates the descriptor on first use with double-checked locking. The volatile field makes a
     * descriptor published by one thread fully visible to others, and the second null check inside
     * the lock keeps two racing threads from building two different instances.
     */
    @RpcMethod(
            fullMethodName = SERVICE_NAME + '/' + "sendData",
            requestType = ExperimentsProtos.TransferMsgProto.class,
            responseType = ExperimentsProtos.TransferReplyProto.class,
            methodType = MethodDescriptor.MethodType.BIDI_STREAMING)
    public static MethodDescriptor<ExperimentsProtos.TransferMsgProto,
            ExperimentsProtos.TransferReplyProto> getSendDataMethod() {
        // The local copy lets the fast path read the volatile field only once.
        MethodDescriptor<ExperimentsProtos.TransferMsgProto, ExperimentsProtos.TransferReplyProto> getSendDataMethod;
        if ((getSendDataMethod = FileTransferExampleServiceGrpc.getSendDataMethod) == null) {
            synchronized (FileTransferExampleServiceGrpc.class) {
                if ((getSendDataMethod = FileTransferExampleServiceGrpc.getSendDataMethod) == null) {
                    // The marshallers take the default instances so the library can parse the
                    // right message types, and the schema supplier ties this descriptor to the
                    // sendData entry of the proto file descriptor.
                    FileTransferExampleServiceGrpc.getSendDataMethod = getSendDataMethod = MethodDescriptor.<ExperimentsProtos.TransferMsgProto, ExperimentsProtos.TransferReplyProto>newBuilder()
                            .setType(MethodDescriptor.MethodType.BIDI_STREAMING)
                            .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "sendData"))
                            .setSampledToLocalTracing(true)
                            .setRequestMarshaller(ProtoUtils.marshaller(
                                    ExperimentsProtos.TransferMsgProto.getDefaultInstance()))
                            .setResponseMarshaller(ProtoUtils.marshaller(
                                    ExperimentsProtos.TransferReplyProto.getDefaultInstance()))
                            .setSchemaDescriptor(new FileTransferExampleServiceMethodDescriptorSupplier("sendData"))
                            .build();
                }
            }
        }
        return getSendDataMethod;
    }

    /**
     * Creates a new async stub that supports all call types for the service
     */
    public static FileTransferExampleServiceStub newStub(Channel channel) {
        // The factory tells the stub library how to construct this stub type from a channel and
        // call options.
        AbstractStub.StubFactory<FileTransferExampleServiceStub> factory =
                new AbstractStub.StubFactory<FileTransferExampleServiceStub>() {
                    @Override
                    public FileTransferExampleServiceStub newStub(Channel channel, CallOptions callOptions) {
                        return new FileTransferExampleServiceStub(channel, callOptions);
                    }
                };
        return FileTransferExampleServiceStub.newStub(factory, channel);
    }

    /**
     * Creates a new blocking-style stub that supports unary and streaming output calls on the service
     */
    public static FileTransferExampleServiceBlockingStub newBlockingStub(
            Channel channel) {
        // Same construction pattern as newStub, for the blocking stub type.
        AbstractStub.StubFactory<FileTransferExampleServiceBlockingStub> factory =
                new AbstractStub.StubFactory<FileTransferExampleServiceBlockingStub>() {
                    @Override
                    public FileTransferExampleServiceBlockingStub newStub(Channel channel, CallOptions callOptions) {
                        return new FileTransferExampleServiceBlockingStub(channel, callOptions);
                    }
                };
        return FileTransferExampleServiceBlockingStub.newStub(factory, channel);
    }

    /**
     * Creates a new ListenableFuture-style stub that supports unary calls on the service
     */
    public static FileTransferExampleServiceFutureStub newFutureStub(
            Channel channel) {
        // Same construction pattern as newStub, for the future stub type.
        AbstractStub.StubFactory<FileTransferExampleServiceFutureStub> factory =
                new AbstractStub.StubFactory<FileTransferExampleServiceFutureStub>() {
                    @Override
                    public FileTransferExampleServiceFutureStub newStub(Channel channel, CallOptions callOptions) {
                        return new FileTransferExampleServiceFutureStub(channel, callOptions);
                    }
                };
        return FileTransferExampleServiceFutureStub.newStub(factory, channel);
    }

    /**
     * A server extends this class and overrides sendData to return the observer that receives
     * client messages; replies go through the responseObserver it is given.
     */
    public static abstract class FileTransferExampleServiceImplBase implements BindableService {

        public StreamObserver<ExperimentsProtos.TransferMsgProto> sendData(
                StreamObserver<ExperimentsProtos.TransferReplyProto> responseObserver) {
            // If sendData is not overridden, the client is told the method is unimplemented
            // through responseObserver.
            return ServerCalls.asyncUnimplementedStreamingCall(getSendDataMethod(), responseObserver);
        }

        /**
         * This method is final, so the binding always pairs getSendDataMethod with a
         * MethodHandlers tagged METHODID_SEND_DATA. That handler then dispatches each call to this
         * object's sendData.
         */
        @Override
        public final ServerServiceDefinition bindService() {
            return ServerServiceDefinition.builder(getServiceDescriptor())
                    .addMethod(
                            getSendDataMethod(),
                            ServerCalls.asyncBidiStreamingCall(
                                    new MethodHandlers<
                                            ExperimentsProtos.TransferMsgProto,
                                            ExperimentsProtos.TransferReplyProto>(
                                            this, METHODID_SEND_DATA)))
                    .build();
        }
    }

    /**
     * Each sendData call opens a new call on the channel with the stub's current call options. It
     * returns the observer used to stream requests, while replies arrive on the given
     * responseObserver.
     */
    public static final class FileTransferExampleServiceStub extends AbstractAsyncStub<FileTransferExampleServiceStub> {
        private FileTransferExampleServiceStub(
                Channel channel, CallOptions callOptions) {
            super(channel, callOptions);
        }

        /**
         * The stub library calls build to make a copy when call options change, so it must return
         * this same stub type.
         */
        @Override
        protected FileTransferExampleServiceStub build(
                Channel channel, CallOptions callOptions) {
            return new FileTransferExampleServiceStub(channel, callOptions);
        }

        public StreamObserver<ExperimentsProtos.TransferMsgProto> sendData(
                StreamObserver<ExperimentsProtos.TransferReplyProto> responseObserver) {
            return ClientCalls.asyncBidiStreamingCall(
                    getChannel().newCall(getSendDataMethod(), getCallOptions()), responseObserver);
        }
    }

    /**
     * Declares no RPC methods, because the service's only method streams in both directions.
     */
    public static final class FileTransferExampleServiceBlockingStub extends AbstractBlockingStub<FileTransferExampleServiceBlockingStub> {
        private FileTransferExampleServiceBlockingStub(
                Channel channel, CallOptions callOptions) {
            super(channel, callOptions);
        }

        @Override
        protected FileTransferExampleServiceBlockingStub build(
                Channel channel, CallOptions callOptions) {
            return new FileTransferExampleServiceBlockingStub(channel, callOptions);
        }
    }

    /**
     * Declares no RPC methods, for the same reason as the blocking stub.
     */
    public static final class FileTransferExampleServiceFutureStub extends AbstractFutureStub<FileTransferExampleServiceFutureStub> {
        private FileTransferExampleServiceFutureStub(
                Channel channel, CallOptions callOptions) {
            super(channel, callOptions);
        }

        @Override
        protected FileTransferExampleServiceFutureStub build(
                Channel channel, CallOptions callOptions) {
            return new FileTransferExampleServiceFutureStub(channel, callOptions);
        }
    }

    /**
     * MethodHandlers uses this id to pick the target method. It is the only id defined, so any
     * other value reaches the AssertionError branches.
     */
    private static final int METHODID_SEND_DATA = 0;

    /**
     * One class implements all four call-shape interfaces. The library calls only the invoke
     * overload that matches the registered call type, which for sendData is the streaming overload
     * returning an observer.
     */
    private static final class MethodHandlers<Req, Resp> implements
            ServerCalls.UnaryMethod<Req, Resp>,
            ServerCalls.ServerStreamingMethod<Req, Resp>,
            ServerCalls.ClientStreamingMethod<Req, Resp>,
            ServerCalls.BidiStreamingMethod<Req, Resp> {
        private final FileTransferExampleServiceImplBase serviceImpl;
        private final int methodId;

        MethodHandlers(FileTransferExampleServiceImplBase serviceImpl, int methodId) {
            this.serviceImpl = serviceImpl;
            this.methodId = methodId;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void invoke(Req request, StreamObserver<Resp> responseObserver) {
            // Has no case, since no method of this service takes a single request; reaching it
            // throws.
            switch (methodId) {
                default:
                    throw new AssertionError();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public StreamObserver<Req> invoke(
                StreamObserver<Resp> responseObserver) {
            switch (methodId) {
                case METHODID_SEND_DATA:
                    // The unchecked casts hold because bindService creates this handler with
                    // TransferMsgProto and TransferReplyProto as its types.
                    return (StreamObserver<Req>) serviceImpl.sendData(
                            (StreamObserver<ExperimentsProtos.TransferReplyProto>) responseObserver);
                default:
                    throw new AssertionError();
            }
        }
    }

    /**
     * Takes the file descriptor from ExperimentsProtos and finds the service in it by its short
     * name, which must match the name in the proto file.
     */
    private static abstract class FileTransferExampleServiceBaseDescriptorSupplier
            implements ProtoFileDescriptorSupplier, ProtoServiceDescriptorSupplier {
        FileTransferExampleServiceBaseDescriptorSupplier() {
        }

        @Override
        public Descriptors.FileDescriptor getFileDescriptor() {
            return ExperimentsProtos.getDescriptor();
        }

        @Override
        public Descriptors.ServiceDescriptor getServiceDescriptor() {
            return getFileDescriptor().findServiceByName("FileTransferExampleService");
        }
    }

    private static final class FileTransferExampleServiceFileDescriptorSupplier
            extends FileTransferExampleServiceBaseDescriptorSupplier {
        FileTransferExampleServiceFileDescriptorSupplier() {
        }
    }

    /**
     * Adds a lookup of one method by the name passed in, "sendData" here, which must match the
     * method name in the proto file.
     */
    private static final class FileTransferExampleServiceMethodDescriptorSupplier
            extends FileTransferExampleServiceBaseDescriptorSupplier
            implements ProtoMethodDescriptorSupplier {
        private final String methodName;

        FileTransferExampleServiceMethodDescriptorSupplier(String methodName) {
            this.methodName = methodName;
        }

        @Override
        public Descriptors.MethodDescriptor getMethodDescriptor() {
            return getServiceDescriptor().findMethodByName(methodName);
        }
    }

    /**
     * Built once by getServiceDescriptor and then reused.
     */
    private static volatile ServiceDescriptor serviceDescriptor;

    /**
     * Uses the same double-checked locking as getSendDataMethod, on the same class monitor.
     * Calling getSendDataMethod while holding that lock works because Java monitors are reentrant,
     * and building this descriptor also creates the method descriptor if it does not exist yet.
     */
    public static ServiceDescriptor getServiceDescriptor() {
        ServiceDescriptor result = serviceDescriptor;
        if (result == null) {
            synchronized (FileTransferExampleServiceGrpc.class) {
                result = serviceDescriptor;
                if (result == null) {
                    serviceDescriptor = result = ServiceDescriptor.newBuilder(SERVICE_NAME)
                            .setSchemaDescriptor(new FileTransferExampleServiceFileDescriptorSupplier())
                            .addMethod(getSendDataMethod())
                            .build();
                }
            }
        }
        return result;
    }
}
