/*
 * Reads a binary animation resource into an AnimatedLogo's fields, and offers clear and copy
 * helpers. load reads a header, a clip table of four shorts each, frames with a variable layout
 * and the animation sequences, in that order, then attaches the image and marks the sprite active
 * and not released. copy shares the clip, frame and sequence arrays by reference but gives the
 * target its own sequenceParams array. clear drops those arrays and the image and sets released.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * 雪碧图/动画加载器
 */
public abstract class SpriteLoader {
    
    /**
     * 从文件加载动画数据
     * 
     * @param sprite 动画状态对象
     * @param path 文件路径
     * @param img 图片
     */
    public static final void load(AnimatedLogo sprite, String path, Image img) {
        try {
            // The lookup goes through String's class, so a path without a leading slash would
            // resolve under java/lang; callers pass paths starting with /.
            InputStream is = path.getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            
            // The header, one int and two bytes, is read and skipped.
            dis.readInt();
            dis.readByte();
            dis.readByte();
            
            // 切图数据
            sprite.clipCount = dis.readInt();
            // Each clip is four shorts, sign-extended into ints.
            sprite.clips = new int[sprite.clipCount][4];
            for (int i = 0; i < sprite.clipCount; i++) {
                sprite.clips[i][0] = dis.readShort();
                sprite.clips[i][1] = dis.readShort();
                sprite.clips[i][2] = dis.readShort();
                sprite.clips[i][3] = dis.readShort();
            }
            
            // 帧数据
            sprite.frameCount = dis.readInt();
            sprite.frames = new int[sprite.frameCount][];
            for (int i = 0; i < sprite.frameCount; i++) {
                // The three counts are read as ints and narrowed to short.
                short boxCount = (short) dis.readInt();
                short pieceCount = (short) dis.readInt();
                short pointCount = (short) dis.readInt();
                // Layout: [0] length, [1..3] group counts, [4..7] four header shorts, then boxCount*4,
                // pieceCount*4 and pointCount*2 values. Example: boxCount 2, pieceCount 1,
                // pointCount 3 gives 8+8+4+6 = 26 ints.
                sprite.frames[i] = new int[8 + boxCount * 4 + pieceCount * 4 + pointCount * 2];
                sprite.frames[i][0] = sprite.frames[i].length;
                sprite.frames[i][1] = boxCount;
                sprite.frames[i][2] = pieceCount;
                sprite.frames[i][3] = pointCount;
                
                sprite.frames[i][4] = dis.readShort();
                sprite.frames[i][5] = dis.readShort();
                sprite.frames[i][6] = dis.readShort();
                sprite.frames[i][7] = dis.readShort();
                
                int offset = 8;
                
                // 第一组, 每项4个值
                for (int j = 0; j < boxCount; j++) {
                    sprite.frames[i][offset + 0] = dis.readShort();
                    sprite.frames[i][offset + 1] = dis.readShort();
                    sprite.frames[i][offset + 2] = dis.readShort();
                    sprite.frames[i][offset + 3] = dis.readShort();
                    offset += 4;
                }
                
                // 第二组, 每项4个值
                for (int j = 0; j < pieceCount; j++) {
                    sprite.frames[i][offset + 0] = dis.readShort();
                    sprite.frames[i][offset + 1] = dis.readShort();
                    sprite.frames[i][offset + 2] = dis.readShort();
                    sprite.frames[i][offset + 3] = dis.readShort();
                    offset += 4;
                }
                
                // 第三组, 每项2个值
                for (int j = 0; j < pointCount; j++) {
                    sprite.frames[i][offset + 0] = dis.readShort();
                    sprite.frames[i][offset + 1] = dis.readShort();
                    offset += 2;
                }
            }
            
            // 读取动画序列数据
            sprite.sequenceCount = dis.readInt();
            sprite.sequences = new int[sprite.sequenceCount][];
            sprite.sequenceParams = new int[sprite.sequenceCount];
            for (int i = 0; i < sprite.sequenceCount; i++) {
                // The frame count is read as an int and kept as a byte.
                byte frames = (byte) dis.readInt();
                byte timed = dis.readByte();
                // With timed 1 each entry has two values, otherwise one. Example: 4 frames with
                // timed 1 gives 3+8 = 11 ints. The length in [0] is cast to byte.
                sprite.sequences[i] = new int[3 + (timed == 1 ? (frames * 2) : frames)];
                sprite.sequences[i][0] = (byte) sprite.sequences[i].length;
                sprite.sequences[i][1] = frames;
                sprite.sequences[i][2] = timed;
                // One int per sequence, narrowed to byte, is passed to setSequenceParam.
                sprite.setSequenceParam(i, (byte) dis.readInt(), true);
                
                int offset = 3;
                if (timed == 1) {
                    for (int j = 0; j < frames; j++) {
                        // Each timed entry is two shorts narrowed to byte; untimed entries are
                        // one.
                        sprite.sequences[i][offset + 0] = (byte) dis.readShort();
                        sprite.sequences[i][offset + 1] = (byte) dis.readShort();
                        offset += 2;
                    }
                } else {
                    for (int j = 0; j < frames; j++) {
                        sprite.sequences[i][offset + 0] = (byte) dis.readShort();
                        offset++;
                    }
                }
            }
            
            // The image is attached only after every table has been read.
            sprite.setImage(img);
            sprite.active = true;
            sprite.released = false;
            
            dis.close();
            is.close();
        } catch (Exception ex) {
            // Any read failure is printed and swallowed: fields assigned before the failure stay,
            // and active and released keep their old values.
            ex.printStackTrace();
        }
    }
    
    /**
     * 清理动画数据
     * 
     * @param sprite 动画状态
     */
    public static final void clear(AnimatedLogo sprite) {
        // Counts are kept; only the arrays and the image are dropped.
        sprite.sequences = null;
        sprite.image = null;
        sprite.frames = null;
        sprite.clips = null;
        sprite.released = true;
        System.gc();
    }
    
    /**
     * 复制精灵数据
     * 
     * @param source 动画状态源
     * @param target 动画状态目标
     */
    public static final void copy(AnimatedLogo source, AnimatedLogo target) {
        // 复制基本状态属性
        target.playMode = source.playMode;
        target.released = source.released;
        
        // 复制数据计数
        target.sequenceCount = source.sequenceCount;
        target.frameCount = source.frameCount;
        target.clipCount = source.clipCount;
        
        // 复制动画数据引用
        target.sequences = source.sequences;
        target.frames = source.frames;
        target.clips = source.clips;
        target.transform = source.transform;
        
        // A fresh array; values are copied only when playMode is 0, and otherwise all stay 0.
        target.sequenceParams = new int[target.sequenceCount];
        if (target.playMode == 0) {
            for (int i = 0; i < target.sequenceCount; i++) {
                target.sequenceParams[i] = source.sequenceParams[i];
            }
        }
        
        // 复制播放状态属性
        target.sequenceIndex = source.sequenceIndex;
        target.frameIndex = source.frameIndex;
        // The image is shared as well.
        target.image = source.image;
        
        // 复制显示属性
        target.x = source.x;
        target.y = source.y;
        target.width = source.width;
        target.height = source.height;
        target.active = source.active;
        
        // 复制锚点信息
        target.anchor = source.anchor;
        target.anchorX = source.anchorX;
        target.anchorY = source.anchorY;
    }
}
