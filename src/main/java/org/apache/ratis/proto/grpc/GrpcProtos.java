/*
 * Builds, once when the class is initialized, the protobuf file descriptor for a set of gRPC
 * service definitions from serialized descriptor data. The data is resolved against RaftProtos'
 * descriptor, because the services use message types declared there. getDescriptor hands out the
 * result. registerAllExtensions has an empty body, so it adds nothing to a registry.
 */
package org.apache.ratis.proto.grpc;

import org.apache.ratis.proto.RaftProtos;
import org.apache.ratis.thirdparty.com.google.protobuf.Descriptors;
import org.apache.ratis.thirdparty.com.google.protobuf.ExtensionRegistry;
import org.apache.ratis.thirdparty.com.google.protobuf.ExtensionRegistryLite;

public final class GrpcProtos {
    private GrpcProtos() {
    }

    /**
     * Empty, so callers can invoke it the same way as for other proto classes without any effect.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    /**
     * ExtensionRegistry is a subtype of ExtensionRegistryLite, so the cast only forwards the call
     * to the empty overload.
     */
    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions(
                (ExtensionRegistryLite) registry);
    }

    /**
     * Returns the descriptor assigned in the static block, which has already run before any static
     * method of the class can be called.
     */
    public static Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }

    /**
     * Assigned only in the static initializer below.
     */
    private static Descriptors.FileDescriptor
            descriptor;

    static {
        // Serialized descriptor data, split into string pieces that protobuf joins and parses as
        // bytes. Editing any escape sequence changes those bytes and breaks the descriptor.
        String[] descriptorData = {
                "\n\nGrpc.proto\022\nratis.grpc\032\nRaft.proto2\323\001\n\031R" +
                        "aftClientProtocolService\022Y\n\007ordered\022$.ratis." +
                        "common.RaftClientRequestProto\032\".ratis.com" +
                        "mon.RaftClientReplyProto\"\000(\0010\001\022[\n\tunorde" +
                        "red\022$.ratis.common.RaftClientRequestProto" +
                        "\032\".ratis.common.RaftClientReplyProto\"\000(\0010" +
                        "\0012\230\004\n\031RaftServerProtocolService\022" +
                        "[\n\013requestVote\022%.ratis.common.RequestVote" +
                        "RequestProto\032#.ratis.common.RequestVoteR" +
                        "eplyProto\"\000\022s\n\023startLeaderElection\022-.rati" +
                        "s.common.StartLeaderElectionRequestProto" +
                        "\032+.ratis.common.StartLeaderElectionReplyP" +
                        "roto\"\000\022e\n\rappendEntries\022\'.ratis.common.Ap" +
                        "pendEntriesRequestProto\032%.ratis.common.A" +
                        "ppendEntriesReplyProto\"\000(\0010\001\022k\n\017installS" +
                        "napshot\022).ratis.common.InstallSnapshotRe" +
                        "questProto\032\'.ratis.common.InstallSnapsho" +
                        "tReplyProto\"\000(\0010\001\022U\n\treadIndex\022#.ratis.com" +
                        "mon.ReadIndexRequestProto\032!.ratis.common" +
                        ".ReadIndexReplyProto\"\0002\330\005\n\024AdminProtoco" +
                        "lService\022d\n\020setConfiguration\022*.ratis.comm" +
                        "on.SetConfigurationRequestProto\032\".ratis." +
                        "common.RaftClientReplyProto\"\000\022h\n\022transfe" +
                        "rLeadership\022,.ratis.common.TransferLeade" +
                        "rshipRequestProto\032\".ratis.common.RaftCli" +
                        "entReplyProto\"\000\022b\n\017groupManagement\022).rati" +
                        "s.common.GroupManagementRequestProto\032\".r" +
                        "atis.common.RaftClientReplyProto\"\000\022h\n\022sn" +
                        "apshotManagement\022,.ratis.common.Snapshot" +
                        "ManagementRequestProto\032\".ratis.common.Ra" +
                        "ftClientReplyProto\"\000\022t\n\030leaderElectionMa" +
                        "nagement\0222.ratis.common.LeaderElectionMan" +
                        "agementRequestProto\032\".ratis.common.RaftC" +
                        "lientReplyProto\"\000\022U\n\tgroupList\022#.ratis.co" +
                        "mmon.GroupListRequestProto\032!.ratis.commo" +
                        "n.GroupListReplyProto\"\000\022U\n\tgroupInfo\022#.r" +
                        "atis.common.GroupInfoRequestProto\032!.rati" +
                        "s.common.GroupInfoReplyProto\"\000B,\n\033org.apa" +
                        "che.ratis.proto.grpcB\nGrpcProtos\240\001\001b\006prot" +
                        "o3"
        };
        // The dependency array must hold the descriptor of each imported file. RaftProtos supplies
        // the request and reply message types that the service methods refer to, so those
        // references can resolve.
        descriptor = Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[]
                                {
                                        RaftProtos.getDescriptor(),
                                });
        RaftProtos.getDescriptor();
    }
}
