/*
 * Finds solid red dots in a score bitmap and returns their centres in reading order. extract reads
 * the bitmap in strips of STRIP_ROWS rows and labels 8-connected red pixels one row at a time.
 * Labels, a union-find, joins labels that touch and sums each label's x, y and pixel count.
 * collect folds those sums onto root labels to make Blobs, and mergeClose joins blobs whose
 * centres are nearer than MERGE_DISTANCE. Blobs under MIN_PIXELS are then dropped, and
 * readingOrder groups the rounded centres into rows.
 */
package app.guitar.common.util;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 找出曲谱图片上的红色标记（纯红实心圆点），返回每个标记的中心 {x, y}（位图像素），按阅读顺序排列：
 * 行从上到下（y 与该行平均 y 相差 10px 以内算同一行），行内从左到右。
 */
public class ColorExtractor {

    /** 同一行的 y 容差 */
    private static final int ROW_TOLERANCE = 10;
    /** 中心距离小于它的两块算同一个标记（被谱线切开的圆点），标记间距约 40px */
    private static final int MERGE_DISTANCE = 12;
    /** 少于这么多像素的块当作噪点 */
    private static final int MIN_PIXELS = 4;
    /** 每次读取的行数 */
    private static final int STRIP_ROWS = 64;

    /**
     * Unpacks the ARGB int, with red in bits 16 to 23, green in 8 to 15 and blue in 0 to 7. A
     * pixel is red only when it is mostly opaque, strongly red and low in both green and blue. For
     * example, 0xFFFF2020 passes, while 0xFFFF8080 fails because its green is 128.
     */
    private static boolean isRed(int color) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // The unsigned shift keeps alpha in 0..255; with >> an opaque top byte 0xFF would give -1
        // and fail a > 128.
        int a = (color >>> 24);
        return a > 128 && r > 200 && g < 80 && b < 80;
    }

    /**
     * isDownload 不需要区别处理：传入的位图已经是半张或整张图。
     */
    public List<int[]> extract(Bitmap bitmap, boolean isDownload) {
        // A missing or zero-sized bitmap gives an empty list, never null.
        List<int[]> result = new ArrayList<>();
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return result;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // 逐行做连通块标记（8 邻接），用并查集合并标签，同时累计每个标签的像素统计
        Labels labels = new Labels();
        // prev holds the labels of the row above and cur those of this row, with -1 meaning not
        // red. prev starts all -1, so row 0 has no neighbours above.
        int[] prev = new int[w];
        int[] cur = new int[w];
        Arrays.fill(prev, -1);
        // Sized for at most STRIP_ROWS rows, so the buffer stays at w*64 ints however tall the
        // bitmap is. A bitmap shorter than that gets a buffer exactly its height.
        int[] strip = new int[w * Math.min(STRIP_ROWS, h)];
        for (int y0 = 0; y0 < h; y0 += STRIP_ROWS) {
            // The last strip may be shorter; for example, h = 150 gives strips of 64, 64 and 22
            // rows.
            int rows = Math.min(STRIP_ROWS, h - y0);
            // Offset 0 with stride w packs the strip rows back to back, so row ry starts at ry*w.
            bitmap.getPixels(strip, 0, w, 0, y0, w, rows);
            for (int ry = 0; ry < rows; ry++) {
                int y = y0 + ry;
                int base = ry * w;
                for (int x = 0; x < w; x++) {
                    if (!isRed(strip[base + x])) {
                        cur[x] = -1;
                        continue;
                    }
                    // Only the neighbours already visited in scan order are checked: left in this
                    // row and the three above. Pixels later in the scan look back the same way,
                    // which gives full 8-connectivity. A pixel touching two separate components
                    // unites them through the successive joins.
                    int label = -1;
                    label = join(labels, label, x > 0 ? cur[x - 1] : -1);
                    label = join(labels, label, x > 0 ? prev[x - 1] : -1);
                    label = join(labels, label, prev[x]);
                    label = join(labels, label, x < w - 1 ? prev[x + 1] : -1);
                    // No red neighbour, so the pixel starts a new component.
                    if (label < 0) {
                        label = labels.create();
                    }
                    cur[x] = label;
                    // Stats go to the label the pixel gets now. A later union can turn that label
                    // into a child, which is why collect sums every label under its current root.
                    labels.add(label, x, y);
                }
                // Swaps the buffers instead of copying them; every x of cur is rewritten in the
                // next row, so stale values never survive.
                int[] t = prev;
                prev = cur;
                cur = t;
            }
        }

        // 按根标签汇总
        List<Blob> blobs = labels.collect();
        // Merging runs before the MIN_PIXELS filter, so two fragments of one dot cut by a staff
        // line can pass it together. For example, 3 + 3 pixels become one 6-pixel blob.
        blobs = mergeClose(blobs);

        List<int[]> points = new ArrayList<>();
        for (Blob b : blobs) {
            // The centre is the mean pixel position rounded half up; for example, sumX 103 over 4
            // pixels gives 25.75, which becomes 26.
            if (b.count >= MIN_PIXELS) {
                points.add(new int[]{(int) Math.round((double) b.sumX / b.count),
                        (int) Math.round((double) b.sumY / b.count)});
            }
        }
        return readingOrder(points);
    }

    /**
     * Folds one neighbour label into the running label. A -1 neighbour leaves it unchanged, and
     * the first real neighbour sets it to that neighbour's root. Later neighbours are united with
     * it, so the result is always a root or -1.
     */
    private static int join(Labels labels, int label, int other) {
        if (other < 0) {
            return label;
        }
        if (label < 0) {
            return labels.find(other);
        }
        return labels.union(label, other);
    }

    /** 把中心很近的块合并（按像素数加权） */
    private static List<Blob> mergeClose(List<Blob> blobs) {
        // Repeats passes until one finds no close pair. After each merge the scan restarts,
        // because the merged centre has moved and the list has shifted.
        boolean merged = true;
        while (merged) {
            merged = false;
            outer:
            for (int i = 0; i < blobs.size(); i++) {
                Blob a = blobs.get(i);
                for (int j = i + 1; j < blobs.size(); j++) {
                    Blob b = blobs.get(j);
                    double dx = a.cx() - b.cx();
                    double dy = a.cy() - b.cy();
                    // Squared distances avoid sqrt, and the test is strict, so centres exactly 12
                    // apart stay separate.
                    if (dx * dx + dy * dy < MERGE_DISTANCE * MERGE_DISTANCE) {
                        // The merged centre becomes the count-weighted mean. For example, 10
                        // pixels at y 100 and 5 at y 106 become 15 pixels at y 102.
                        a.sumX += b.sumX;
                        a.sumY += b.sumY;
                        a.count += b.count;
                        // Removing j shifts the later indices, which is why both loops are left at
                        // once by break outer.
                        blobs.remove(j);
                        merged = true;
                        break outer;
                    }
                }
            }
        }
        return blobs;
    }

    /** 行从上到下，行内从左到右 */
    private static List<int[]> readingOrder(List<int[]> points) {
        // Sorting by y first lets one pass below build rows from the top down. The x tie-break is
        // redone anyway by the per-row sort.
        Collections.sort(points, new Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                return a[1] != b[1] ? Integer.compare(a[1], b[1]) : Integer.compare(a[0], b[0]);
            }
        });
        List<int[]> ordered = new ArrayList<>();
        List<int[]> row = new ArrayList<>();
        // 行的 y 取该行已有标记 y 的平均值
        long rowSumY = 0;
        Comparator<int[]> byX = new Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                return Integer.compare(a[0], b[0]);
            }
        };
        for (int[] p : points) {
            // A point starts a new row when it is more than ROW_TOLERANCE from the running mean y
            // of the current row, not from its first point. For example, a row at y 100 and 106
            // has mean 103. A point at 113 is 10 away and joins it, while one at 114 starts a new
            // row.
            if (!row.isEmpty() && Math.abs(p[1] - (double) rowSumY / row.size()) > ROW_TOLERANCE) {
                // Each row is sorted by x on its own, since its y order can differ from left to
                // right.
                Collections.sort(row, byX);
                ordered.addAll(row);
                row.clear();
                rowSumY = 0;
            }
            row.add(p);
            rowSumY += p[1];
        }
        // Flushes the last row; with no points this adds nothing and returns an empty list.
        Collections.sort(row, byX);
        ordered.addAll(row);
        return ordered;
    }

    /**
     * Holds the summed coordinates and pixel count of one component. cx and cy see count > 0 only,
     * because collect creates a blob just for a label that has pixels.
     */
    private static final class Blob {
        long sumX;
        long sumY;
        long count;

        double cx() {
            return (double) sumX / count;
        }

        double cy() {
            return (double) sumY / count;
        }
    }

    /** 并查集 + 每个标签的像素统计 */
    private static final class Labels {
        /**
         * parent[i] == i marks a root. The four arrays share indices and grow together in create
         * by doubling from 64 labels.
         */
        private int[] parent = new int[64];
        private long[] sumX = new long[64];
        private long[] sumY = new long[64];
        private long[] count = new long[64];
        private int size = 0;

        int create() {
            if (size == parent.length) {
                int n = size * 2;
                parent = Arrays.copyOf(parent, n);
                sumX = Arrays.copyOf(sumX, n);
                sumY = Arrays.copyOf(sumY, n);
                count = Arrays.copyOf(count, n);
            }
            // A new label is its own root with zero stats, since copyOf pads the grown arrays with
            // zeros.
            parent[size] = size;
            return size++;
        }

        /**
         * Uses path halving: each step points a node at its grandparent, which shortens later
         * lookups and still returns the same root.
         */
        int find(int x) {
            while (parent[x] != x) {
                parent[x] = parent[parent[x]];
                x = parent[x];
            }
            return x;
        }

        int union(int a, int b) {
            int ra = find(a);
            int rb = find(b);
            if (ra == rb) {
                return ra;
            }
            // The smaller index becomes the root, so a root is always the lowest label of its set.
            int root = Math.min(ra, rb);
            int child = Math.max(ra, rb);
            parent[child] = root;
            return root;
        }

        void add(int label, int x, int y) {
            sumX[label] += x;
            sumY[label] += y;
            count[label]++;
        }

        List<Blob> collect() {
            Blob[] byRoot = new Blob[size];
            List<Blob> list = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                // Zero-count labels are skipped. Every other label adds its sums to the blob of
                // its root, and byRoot keeps one blob per root, listed in order of its lowest
                // label.
                if (count[i] == 0) {
                    continue;
                }
                int r = find(i);
                Blob b = byRoot[r];
                if (b == null) {
                    b = new Blob();
                    byRoot[r] = b;
                    list.add(b);
                }
                b.sumX += sumX[i];
                b.sumY += sumY[i];
                b.count += count[i];
            }
            return list;
        }
    }
}
