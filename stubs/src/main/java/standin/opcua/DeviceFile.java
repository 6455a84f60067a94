// Stand-in: a stand-in for an OPC UA device, written for the gateway's calls.
package standin.opcua;

import org.eclipse.milo.opcua.sdk.server.methods.Out;
import org.eclipse.milo.opcua.sdk.server.model.objects.FileType;
import org.eclipse.milo.opcua.sdk.server.model.objects.FileTypeNode;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint;
import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.ulong;
import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.ushort;

/**
 * The methods of the FileType object, over a read-only file held in memory: Open (read mode only)
 * gives a handle, Read gives up to Length bytes from the handle's position and moves it on (an empty
 * ByteString at the end), GetPosition/SetPosition read and move the position, Close drops the
 * handle. OpenCount follows the open handles; Write answers Bad_NotWritable.
 */
final class DeviceFile {

    private final FileTypeNode node;
    private final byte[] content;
    /** Position of each open handle. */
    private final Map<Long, Long> positions = new HashMap<>();
    private long lastHandle;

    DeviceFile(FileTypeNode node, byte[] content) {
        this.node = node;
        this.content = content;
        node.setSize(ulong(content.length));
        node.setWritable(false);
        node.setUserWritable(false);
        node.setOpenCount(ushort(0));
        node.getOpenMethodNode().setInvocationHandler(new FileType.OpenMethod(node.getOpenMethodNode()) {
            @Override
            protected void invoke(InvocationContext context, UByte mode, Out<UInteger> fileHandle) throws UaException {
                fileHandle.set(uint(open(mode.intValue())));
            }
        });
        node.getReadMethodNode().setInvocationHandler(new FileType.ReadMethod(node.getReadMethodNode()) {
            @Override
            protected void invoke(InvocationContext context, UInteger fileHandle, Integer length, Out<ByteString> data) throws UaException {
                data.set(ByteString.of(read(fileHandle.longValue(), length)));
            }
        });
        node.getGetPositionMethodNode().setInvocationHandler(new FileType.GetPositionMethod(node.getGetPositionMethodNode()) {
            @Override
            protected void invoke(InvocationContext context, UInteger fileHandle, Out<ULong> position) throws UaException {
                position.set(ulong(position(fileHandle.longValue())));
            }
        });
        node.getSetPositionMethodNode().setInvocationHandler(new FileType.SetPositionMethod(node.getSetPositionMethodNode()) {
            @Override
            protected void invoke(InvocationContext context, UInteger fileHandle, ULong position) throws UaException {
                setPosition(fileHandle.longValue(), position.longValue());
            }
        });
        node.getCloseMethodNode().setInvocationHandler(new FileType.CloseMethod(node.getCloseMethodNode()) {
            @Override
            protected void invoke(InvocationContext context, UInteger fileHandle) throws UaException {
                close(fileHandle.longValue());
            }
        });
        // Write always fails in this stub, and the constructor fixes Writable and UserWritable to
        // false. A writable FileType on a real OPC UA server instead stores the given bytes at the
        // handle's position and moves that position on.
        node.getWriteMethodNode().setInvocationHandler(new FileType.WriteMethod(node.getWriteMethodNode()) {
            @Override
            protected void invoke(InvocationContext context, UInteger fileHandle, ByteString data) throws UaException {
                throw new UaException(StatusCodes.Bad_NotWritable, "The file is read-only");
            }
        });
    }

    /** Numbered text lines, cut at size bytes. */
    static byte[] content(int size) {
        StringBuilder text = new StringBuilder();
        for (int line = 1; text.length() < size; line++) {
            text.append(String.format("%06d OPC UA device stand-in file, %d bytes%n", line, size));
        }
        return Arrays.copyOf(text.toString().getBytes(StandardCharsets.US_ASCII), size);
    }

    private synchronized long open(int mode) throws UaException {
        // bit 0 is Read; Write, EraseExisting and Append need a writable file
        if ((mode & 1) == 0 || (mode & ~1) != 0) {
            throw new UaException(StatusCodes.Bad_NotWritable, "The file can only be opened for reading (mode 1)");
        }
        positions.put(++lastHandle, 0L);
        node.setOpenCount(ushort(positions.size()));
        return lastHandle;
    }

    private synchronized byte[] read(long handle, int length) throws UaException {
        if (length < 0) {
            throw new UaException(StatusCodes.Bad_InvalidArgument, "Negative length");
        }
        long position = position(handle);
        int end = (int) Math.min(content.length, position + length);
        positions.put(handle, (long) end);
        return Arrays.copyOfRange(content, (int) position, end);
    }

    private synchronized long position(long handle) throws UaException {
        Long position = positions.get(handle);
        if (position == null) {
            throw new UaException(StatusCodes.Bad_InvalidArgument, "Unknown file handle " + handle);
        }
        return position;
    }

    private synchronized void setPosition(long handle, long position) throws UaException {
        position(handle);
        positions.put(handle, Math.max(0, Math.min(position, content.length)));
    }

    private synchronized void close(long handle) throws UaException {
        position(handle);
        positions.remove(handle);
        node.setOpenCount(ushort(positions.size()));
    }
}
