package alveria;

/**
  native object with no methods of its own, seen from Java through proxyCaller
 */
public interface Caller {
}
