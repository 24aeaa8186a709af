// Stand-in for the platform's kd.bos.mservice.svc.picture.IPictureProp: marks picture properties.
package kd.bos.mservice.svc.picture;

public interface IPictureProp {
}
