package jp.co.cyberagent.android.gpuimage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Part of the CPU replacement for GPUImage: maps each channel through its own curve and then
 * through the composite one. The curves come from a Photoshop .acv file: a version and a curve
 * count, then per curve a point count and (output, input) pairs, all big-endian 16-bit, in the
 * order composite, red, green, blue. Each curve is a natural cubic spline through its points.
 */
public class GPUImageToneCurveFilter extends GPUImageFilter {
    private int[][] curves = {identity(), identity(), identity(), identity()};

    public void setFromCurveFileInputStream(InputStream input) {
        try {
            DataInputStream data = new DataInputStream(input);
            data.readShort();
            int count = data.readShort();
            for (int c = 0; c < count; c++) {
                int points = data.readShort();
                int[] xs = new int[points];
                int[] ys = new int[points];
                for (int p = 0; p < points; p++) {
                    ys[p] = data.readShort();
                    xs[p] = data.readShort();
                }
                if (c < curves.length) {
                    curves[c] = spline(xs, ys);
                }
            }
            input.close();
        } catch (IOException e) {
            // What was read so far stays, the rest keeps its identity curve.
        }
    }

    @Override
    protected int filterColor(int r, int g, int b) {
        int[] composite = curves[0];
        return rgb(composite[curves[1][r]], composite[curves[2][g]], composite[curves[3][b]]);
    }

    private static int[] identity() {
        int[] curve = new int[256];
        for (int i = 0; i < 256; i++) {
            curve[i] = i;
        }
        return curve;
    }

    private static int[] spline(int[] xs, int[] ys) {
        int n = xs.length;
        // Second derivatives, zero at both ends, from the tridiagonal system of the spline.
        double[] m = new double[n];
        double[] c = new double[n];
        double[] d = new double[n];
        for (int i = 1; i < n - 1; i++) {
            double h0 = xs[i] - xs[i - 1];
            double h1 = xs[i + 1] - xs[i];
            double rhs = 6 * ((ys[i + 1] - ys[i]) / h1 - (ys[i] - ys[i - 1]) / h0);
            double diagonal = 2 * (h0 + h1) - h0 * c[i - 1];
            c[i] = h1 / diagonal;
            d[i] = (rhs - h0 * d[i - 1]) / diagonal;
        }
        for (int i = n - 2; i > 0; i--) {
            m[i] = d[i] - c[i] * m[i + 1];
        }
        int[] curve = new int[256];
        int k = 0;
        for (int v = 0; v < 256; v++) {
            double y;
            if (v <= xs[0]) {
                y = ys[0];
            } else if (v >= xs[n - 1]) {
                y = ys[n - 1];
            } else {
                while (v > xs[k + 1]) {
                    k++;
                }
                double h = xs[k + 1] - xs[k];
                double a = (xs[k + 1] - v) / h;
                double b = (v - xs[k]) / h;
                y = a * ys[k] + b * ys[k + 1] + ((a * a * a - a) * m[k] + (b * b * b - b) * m[k + 1]) * h * h / 6;
            }
            curve[v] = clamp(y);
        }
        return curve;
    }
}
