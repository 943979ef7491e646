/* Stand-in for the host platform's OperationStatus: the edit state a form opens in. */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
