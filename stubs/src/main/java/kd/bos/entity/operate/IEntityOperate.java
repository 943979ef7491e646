/* Stand-in for the host platform's IEntityOperate. */
package kd.bos.entity.operate;

public interface IEntityOperate {
    void setCancelRefresh(boolean cancelRefresh);
}
