/*
 * Provides the gRPC wiring for a client-facing service with two bidirectional-streaming methods,
 * "ordered" and "unordered", each carrying RaftClientRequestProto messages in and
 * RaftClientReplyProto messages out. Method descriptors and the service descriptor are built
 * lazily on first use and cached in volatile static fields, so client stubs, server binding and
 * the service descriptor all share the same instances. Clients wrap a Channel in a stub that opens
 * calls through those descriptors. Servers subclass the abstract base, and bindService routes each
 * incoming call through MethodHandlers by a numeric method id. Schema suppliers link the
 * descriptors back to the protobuf file descriptor for reflection.
 */
package org.apache.ratis.proto.grpc;

import org.apache.ratis.proto.RaftProtos;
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
public final class RaftClientProtocolServiceGrpc {

  /**
   * The private constructor keeps the holder from being instantiated; every member is reached
   * statically.
   */
  private RaftClientProtocolServiceGrpc() {}

  /**
   * The full method name is this value, a slash and the method name, for example
   * "ratis.grpc.RaftClientProtocolService/ordered". Both the annotations and the descriptors
   * derive from it, so changing it stops calls matching peers that still use the old name.
   */
  public static final String SERVICE_NAME = "ratis.grpc.RaftClientProtocolService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile MethodDescriptor<RaftProtos.RaftClientRequestProto,
      RaftProtos.RaftClientReplyProto> getOrderedMethod;

  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ordered",
      requestType = RaftProtos.RaftClientRequestProto.class,
      responseType = RaftProtos.RaftClientReplyProto.class,
      methodType = MethodDescriptor.MethodType.BIDI_STREAMING)
  public static MethodDescriptor<RaftProtos.RaftClientRequestProto,
      RaftProtos.RaftClientReplyProto> getOrderedMethod() {
    // This is double-checked locking: the volatile field is read once into a local and the lock is
    // taken only while it is null. It is re-read under the lock so that concurrent first callers
    // build a single descriptor, and volatile publishes the fully built object to other threads.
    MethodDescriptor<RaftProtos.RaftClientRequestProto, RaftProtos.RaftClientReplyProto> getOrderedMethod;
    if ((getOrderedMethod = RaftClientProtocolServiceGrpc.getOrderedMethod) == null) {
      synchronized (RaftClientProtocolServiceGrpc.class) {
        if ((getOrderedMethod = RaftClientProtocolServiceGrpc.getOrderedMethod) == null) {
          // The marshallers use the default instances to serialize and parse the protobuf
          // messages. The schema supplier resolves the proto method by the name "ordered", which
          // must match the service definition in GrpcProtos.
          RaftClientProtocolServiceGrpc.getOrderedMethod = getOrderedMethod =
              MethodDescriptor.<RaftProtos.RaftClientRequestProto, RaftProtos.RaftClientReplyProto>newBuilder()
              .setType(MethodDescriptor.MethodType.BIDI_STREAMING)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "ordered"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  RaftProtos.RaftClientRequestProto.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  RaftProtos.RaftClientReplyProto.getDefaultInstance()))
              .setSchemaDescriptor(new RaftClientProtocolServiceMethodDescriptorSupplier("ordered"))
              .build();
        }
      }
    }
    return getOrderedMethod;
  }

  private static volatile MethodDescriptor<RaftProtos.RaftClientRequestProto,
      RaftProtos.RaftClientReplyProto> getUnorderedMethod;

  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "unordered",
      requestType = RaftProtos.RaftClientRequestProto.class,
      responseType = RaftProtos.RaftClientReplyProto.class,
      methodType = MethodDescriptor.MethodType.BIDI_STREAMING)
  public static MethodDescriptor<RaftProtos.RaftClientRequestProto,
      RaftProtos.RaftClientReplyProto> getUnorderedMethod() {
    // The pattern is the same as for ordered; the two descriptors differ only in the method name
    // passed to generateFullMethodName and to the schema supplier.
    MethodDescriptor<RaftProtos.RaftClientRequestProto, RaftProtos.RaftClientReplyProto> getUnorderedMethod;
    if ((getUnorderedMethod = RaftClientProtocolServiceGrpc.getUnorderedMethod) == null) {
      synchronized (RaftClientProtocolServiceGrpc.class) {
        if ((getUnorderedMethod = RaftClientProtocolServiceGrpc.getUnorderedMethod) == null) {
          RaftClientProtocolServiceGrpc.getUnorderedMethod = getUnorderedMethod =
              MethodDescriptor.<RaftProtos.RaftClientRequestProto, RaftProtos.RaftClientReplyProto>newBuilder()
              .setType(MethodDescriptor.MethodType.BIDI_STREAMING)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "unordered"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  RaftProtos.RaftClientRequestProto.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  RaftProtos.RaftClientReplyProto.getDefaultInstance()))
              .setSchemaDescriptor(new RaftClientProtocolServiceMethodDescriptorSupplier("unordered"))
              .build();
        }
      }
    }
    return getUnorderedMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static RaftClientProtocolServiceStub newStub(Channel channel) {
    // AbstractStub uses the factory to create the first stub and later copies with changed
    // CallOptions, such as a deadline, without exposing the private constructor.
    AbstractStub.StubFactory<RaftClientProtocolServiceStub> factory =
      new AbstractStub.StubFactory<RaftClientProtocolServiceStub>() {
        @java.lang.Override
        public RaftClientProtocolServiceStub newStub(Channel channel, CallOptions callOptions) {
          return new RaftClientProtocolServiceStub(channel, callOptions);
        }
      };
    return RaftClientProtocolServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static RaftClientProtocolServiceBlockingStub newBlockingStub(
      Channel channel) {
    // The factory mirrors newStub; the resulting stub has no RPC methods because the service has
    // no unary or server-streaming methods.
    AbstractStub.StubFactory<RaftClientProtocolServiceBlockingStub> factory =
      new AbstractStub.StubFactory<RaftClientProtocolServiceBlockingStub>() {
        @java.lang.Override
        public RaftClientProtocolServiceBlockingStub newStub(Channel channel, CallOptions callOptions) {
          return new RaftClientProtocolServiceBlockingStub(channel, callOptions);
        }
      };
    return RaftClientProtocolServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static RaftClientProtocolServiceFutureStub newFutureStub(
      Channel channel) {
    // The futures stub likewise carries no RPC methods, since neither method of the service is
    // unary.
    AbstractStub.StubFactory<RaftClientProtocolServiceFutureStub> factory =
      new AbstractStub.StubFactory<RaftClientProtocolServiceFutureStub>() {
        @java.lang.Override
        public RaftClientProtocolServiceFutureStub newStub(Channel channel, CallOptions callOptions) {
          return new RaftClientProtocolServiceFutureStub(channel, callOptions);
        }
      };
    return RaftClientProtocolServiceFutureStub.newStub(factory, channel);
  }

  /**
   * Servers extend this class and override ordered and unordered. Each returns the observer that
   * receives the client's requests and writes replies to responseObserver. The defaults close the
   * call with an UNIMPLEMENTED status.
   */
  public static abstract class RaftClientProtocolServiceImplBase implements BindableService {

    public StreamObserver<RaftProtos.RaftClientRequestProto> ordered(
        StreamObserver<RaftProtos.RaftClientReplyProto> responseObserver) {
      return ServerCalls.asyncUnimplementedStreamingCall(getOrderedMethod(), responseObserver);
    }

    public StreamObserver<RaftProtos.RaftClientRequestProto> unordered(
        StreamObserver<RaftProtos.RaftClientReplyProto> responseObserver) {
      return ServerCalls.asyncUnimplementedStreamingCall(getUnorderedMethod(), responseObserver);
    }

    /**
     * bindService is final and pairs each descriptor with a handler that holds a method id. That
     * id must match a case in MethodHandlers, or the first call on that method throws
     * AssertionError.
     */
    @java.lang.Override public final ServerServiceDefinition bindService() {
      return ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getOrderedMethod(),
            ServerCalls.asyncBidiStreamingCall(
              new MethodHandlers<
                RaftProtos.RaftClientRequestProto,
                RaftProtos.RaftClientReplyProto>(
                  this, METHODID_ORDERED)))
          .addMethod(
            getUnorderedMethod(),
            ServerCalls.asyncBidiStreamingCall(
              new MethodHandlers<
                RaftProtos.RaftClientRequestProto,
                RaftProtos.RaftClientReplyProto>(
                  this, METHODID_UNORDERED)))
          .build();
    }
  }

  /**
   * Each call to ordered or unordered opens a new call on the channel with this stub's
   * CallOptions. Requests are sent through the returned observer, and calling onCompleted on it
   * half-closes the stream. Replies and the final status arrive on the observer passed in.
   */
  public static final class RaftClientProtocolServiceStub extends AbstractAsyncStub<RaftClientProtocolServiceStub> {
    private RaftClientProtocolServiceStub(
        Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected RaftClientProtocolServiceStub build(
        Channel channel, CallOptions callOptions) {
      // AbstractStub calls build when deriving a copy with different options, so the channel stays
      // shared between the copies.
      return new RaftClientProtocolServiceStub(channel, callOptions);
    }

    public StreamObserver<RaftProtos.RaftClientRequestProto> ordered(
        StreamObserver<RaftProtos.RaftClientReplyProto> responseObserver) {
      return ClientCalls.asyncBidiStreamingCall(
          getChannel().newCall(getOrderedMethod(), getCallOptions()), responseObserver);
    }

    public StreamObserver<RaftProtos.RaftClientRequestProto> unordered(
        StreamObserver<RaftProtos.RaftClientReplyProto> responseObserver) {
      return ClientCalls.asyncBidiStreamingCall(
          getChannel().newCall(getUnorderedMethod(), getCallOptions()), responseObserver);
    }
  }

  /**
   * No RPC methods appear here, because both methods stream in both directions and cannot be
   * expressed as blocking calls.
   */
  public static final class RaftClientProtocolServiceBlockingStub extends AbstractBlockingStub<RaftClientProtocolServiceBlockingStub> {
    private RaftClientProtocolServiceBlockingStub(
        Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected RaftClientProtocolServiceBlockingStub build(
        Channel channel, CallOptions callOptions) {
      return new RaftClientProtocolServiceBlockingStub(channel, callOptions);
    }
  }

  public static final class RaftClientProtocolServiceFutureStub extends AbstractFutureStub<RaftClientProtocolServiceFutureStub> {
    private RaftClientProtocolServiceFutureStub(
        Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected RaftClientProtocolServiceFutureStub build(
        Channel channel, CallOptions callOptions) {
      return new RaftClientProtocolServiceFutureStub(channel, callOptions);
    }
  }

  /**
   * These ids select the branch in MethodHandlers.invoke. They must stay distinct and match the
   * ids passed in bindService.
   */
  private static final int METHODID_ORDERED = 0;
  private static final int METHODID_UNORDERED = 1;

  /**
   * One class implements all four handler interfaces so that a single handler type can back any
   * call kind. This service registers only asyncBidiStreamingCall, so only the observer-returning
   * invoke is reached.
   */
  private static final class MethodHandlers<Req, Resp> implements
      ServerCalls.UnaryMethod<Req, Resp>,
      ServerCalls.ServerStreamingMethod<Req, Resp>,
      ServerCalls.ClientStreamingMethod<Req, Resp>,
      ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * Calls are dispatched to this server instance, the one whose bindService created the handler.
     */
    private final RaftClientProtocolServiceImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(RaftClientProtocolServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, StreamObserver<Resp> responseObserver) {
      // No method of this service is unary or server-streaming, so every id reaches the default
      // branch.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public StreamObserver<Req> invoke(
        StreamObserver<Resp> responseObserver) {
      // The unchecked casts hold because bindService builds these handlers only with the request
      // and reply proto types.
      switch (methodId) {
        case METHODID_ORDERED:
          return (StreamObserver<Req>) serviceImpl.ordered(
              (StreamObserver<RaftProtos.RaftClientReplyProto>) responseObserver);
        case METHODID_UNORDERED:
          return (StreamObserver<Req>) serviceImpl.unordered(
              (StreamObserver<RaftProtos.RaftClientReplyProto>) responseObserver);
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Both supplier kinds share this lookup. The file descriptor comes from GrpcProtos, and the
   * service is found by the name "RaftClientProtocolService", which must match the proto.
   */
  private static abstract class RaftClientProtocolServiceBaseDescriptorSupplier
      implements ProtoFileDescriptorSupplier, ProtoServiceDescriptorSupplier {
    RaftClientProtocolServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public Descriptors.FileDescriptor getFileDescriptor() {
      return GrpcProtos.getDescriptor();
    }

    @java.lang.Override
    public Descriptors.ServiceDescriptor getServiceDescriptor() {
      // findServiceByName returns null if the proto declares no service by that name, and
      // getMethodDescriptor would then fail when dereferencing it.
      return getFileDescriptor().findServiceByName("RaftClientProtocolService");
    }
  }

  private static final class RaftClientProtocolServiceFileDescriptorSupplier
      extends RaftClientProtocolServiceBaseDescriptorSupplier {
    RaftClientProtocolServiceFileDescriptorSupplier() {}
  }

  /**
   * This supplier adds a per-method lookup by the stored name, so each method descriptor can point
   * reflection at its own proto method.
   */
  private static final class RaftClientProtocolServiceMethodDescriptorSupplier
      extends RaftClientProtocolServiceBaseDescriptorSupplier
      implements ProtoMethodDescriptorSupplier {
    private final String methodName;

    RaftClientProtocolServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public Descriptors.MethodDescriptor getMethodDescriptor() {
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  private static volatile ServiceDescriptor serviceDescriptor;

  /**
   * The same double-checked locking applies here. Calling getOrderedMethod and getUnorderedMethod
   * inside the lock cannot deadlock because they synchronize on the same class monitor, which is
   * reentrant. The result lists both methods, and bindService passes it to the server.
   */
  public static ServiceDescriptor getServiceDescriptor() {
    ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (RaftClientProtocolServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new RaftClientProtocolServiceFileDescriptorSupplier())
              .addMethod(getOrderedMethod())
              .addMethod(getUnorderedMethod())
              .build();
        }
      }
    }
    return result;
  }
}
