/*
 * Stand-in for com.google.ar.sceneform.math.Quaternion of Sceneform (not served): a rotation as a
 * unit quaternion.
 */
package com.google.ar.sceneform.math;

public class Quaternion {

    public float x;
    public float y;
    public float z;
    public float w = 1;

    /** No rotation. */
    public Quaternion() {
    }

    public Quaternion(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /** The rotation by the angle (degrees, right-handed) about the axis. */
    public static Quaternion axisAngle(Vector3 axis, float degrees) {
        final Vector3 a = axis.normalized();
        final double half = Math.toRadians(degrees) / 2;
        final float sin = (float) Math.sin(half);
        return new Quaternion(a.x * sin, a.y * sin, a.z * sin, (float) Math.cos(half));
    }

    /** The rotation rhs, then lhs. */
    public static Quaternion multiply(Quaternion lhs, Quaternion rhs) {
        return new Quaternion(
                lhs.w * rhs.x + lhs.x * rhs.w + lhs.y * rhs.z - lhs.z * rhs.y,
                lhs.w * rhs.y - lhs.x * rhs.z + lhs.y * rhs.w + lhs.z * rhs.x,
                lhs.w * rhs.z + lhs.x * rhs.y - lhs.y * rhs.x + lhs.z * rhs.w,
                lhs.w * rhs.w - lhs.x * rhs.x - lhs.y * rhs.y - lhs.z * rhs.z);
    }

    /**
     * The rotation that turns forward (-z) to the direction and up (y) as near to desiredUp as
     * that allows.
     */
    public static Quaternion lookRotation(Vector3 forwardInWorld, Vector3 desiredUp) {
        // The rotated axes are the columns of the rotation matrix: x' = r, y' = u, z' = b.
        final Vector3 b = forwardInWorld.normalized().scaled(-1);
        final Vector3 r = Vector3.cross(desiredUp, b).normalized();
        final Vector3 u = Vector3.cross(b, r);
        final float trace = r.x + u.y + b.z;
        if (trace > 0) {
            final float s = (float) Math.sqrt(trace + 1) * 2;
            return new Quaternion((u.z - b.y) / s, (b.x - r.z) / s, (r.y - u.x) / s, s / 4);
        }
        else if (r.x > u.y && r.x > b.z) {
            final float s = (float) Math.sqrt(1 + r.x - u.y - b.z) * 2;
            return new Quaternion(s / 4, (u.x + r.y) / s, (b.x + r.z) / s, (u.z - b.y) / s);
        }
        else if (u.y > b.z) {
            final float s = (float) Math.sqrt(1 + u.y - r.x - b.z) * 2;
            return new Quaternion((u.x + r.y) / s, s / 4, (b.y + u.z) / s, (b.x - r.z) / s);
        }
        final float s = (float) Math.sqrt(1 + b.z - r.x - u.y) * 2;
        return new Quaternion((b.x + r.z) / s, (b.y + u.z) / s, s / 4, (r.y - u.x) / s);
    }

    /** The inverse rotation. */
    public Quaternion inverted() {
        final float n = x * x + y * y + z * z + w * w;
        return new Quaternion(-x / n, -y / n, -z / n, w / n);
    }

    /** The vector turned by this rotation. */
    public Vector3 rotateVector(Vector3 v) {
        final Vector3 q = new Vector3(x, y, z);
        final Vector3 t = Vector3.cross(q, v).scaled(2);
        return Vector3.add(Vector3.add(v, t.scaled(w)), Vector3.cross(q, t));
    }
}
