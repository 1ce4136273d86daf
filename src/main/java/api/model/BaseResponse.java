/*
 * Common base for parsed replies; each parser sets the public ok flag.
 */
package api.model;

public abstract class BaseResponse {

  public boolean ok;
}
