/*
 * Java handle for a native record with a type key, two flags and an int counter, each read and
 * written through native accessors for the record named by refnum. The public constructor asks
 * __New for a fresh record, while the package-level one wraps an existing number; both register
 * with Seq. equals, hashCode and toString read the current native values, so an instance used as a
 * hash key must not be changed while stored.
 */
package alveria;

import go.Seq;

import java.util.Arrays;

public final class MessageType implements Seq.Proxy {
    static { Alveria.touch(); }
    
    private final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    MessageType(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }
    
    public MessageType() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
    public final native String getTypeKey();
    public final native void setTypeKey(String v);
    
    public final native boolean getCanRepeat();
    public final native void setCanRepeat(boolean v);
    
    public final native boolean getNeedToCount();
    public final native void setNeedToCount(boolean v);
    
    public final native int getCounter();
    public final native void setCounter(int v);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof MessageType)) {
            return false;
        }
        MessageType that = (MessageType)o;
        
        String thisTypeKey = this.getTypeKey();
        String thatTypeKey = that.getTypeKey();
        if (thisTypeKey == null) {
            if (thatTypeKey != null) {
                return false;
            }
        } else if (!thisTypeKey.equals(thatTypeKey)) {
            return false;
        }
        
        if (this.getCanRepeat() != that.getCanRepeat()) {
            return false;
        }
        
        if (this.getNeedToCount() != that.getNeedToCount()) {
            return false;
        }
        
        if (this.getCounter() != that.getCounter()) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // With TypeKey null, both flags false and Counter 0, null hashes to 0 and Boolean false to
        // 1237, so the result is ((31*31+1237)*31+1237)*31+0 = 2150625.
        return Arrays.hashCode(new Object[] {getTypeKey(), getCanRepeat(), getNeedToCount(), getCounter()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MessageType").append("{");
        b.append("TypeKey:").append(getTypeKey()).append(",");
        b.append("CanRepeat:").append(getCanRepeat()).append(",");
        b.append("NeedToCount:").append(getNeedToCount()).append(",");
        b.append("Counter:").append(getCounter()).append(",");
        return b.append("}").toString();
    }
}
