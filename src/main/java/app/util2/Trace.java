/*
 * trace does nothing, so a call costs only the evaluation of its argument.
 */
package app.util2;

public abstract class Trace {
  public static void trace(String methodExpression) {
  }
}
