package com.dravolio.PhotoMask.Effects_OLD_JAVA2D;

import com.dravolio.PhotoMask.Commons.BaseEffect;
import com.dravolio.PhotoMask.Commons.CONSTANTS;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.BackgroundGradient;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.ColorRip;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.ColoredPixellation;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.Prism;

import java.io.File;

import oldprocessing.core.PApplet;
import oldprocessing.core.PImage;

// Applet that previews photo effects and saves the result. Each setter below installs
// one effect as an anonymous effect subclass.
public class Mask2DPApplet extends PApplet
{
    private BaseEffect effect;
    private PImage previewImg;

    private float r;
    private int xMinPic, yMaxPic, yMinPic;

    /**
     * Checked inside the drawing loops so a frame can stop partway once the current effect is to
     * be dropped.
     */
    private boolean killCrtEffect = false;


    /**
     * previewImg and the picture bounds must be set before any setter runs. The field initialisers
     * of each anonymous effect read them once, at construction.
     */
    public void setColorRip(final String name)
    {
        effect = new ColorRip()
        {
            private int id = 8;
            private int padding = 0;

            // Captured when the effect is built, so later changes to yMinPic or padding do not
            // move it.
            private float startY = yMinPic + padding;
            // W and H are fixed at construction, so a later change of previewImg is not reflected
            // in the drawing size.
            private int W = previewImg.width;
            private int H = previewImg.height;

            private long prevTime = 0;
            private boolean toLoop = true;
            
            public void setupEffectEnv() throws Exception 
            {
                colorMode(RGB, 255);
                noStroke();
                smooth();
                
            }

            public void effectNarrative() throws Exception 
            {
                if (millis() - prevTime < 3000) // redraw at most once every 3 seconds
                    return;
    
                // The timestamp is taken before the kill check, so a skipped frame still uses up
                // the 3-second slot.
                prevTime = millis(); 
                
                if(killCrtEffect)
                    return;
                
                background(0);
                for (int i = 0; i < W; ++i)
                {
                    if(killCrtEffect)
                        return;
                    
                    // random(10) is the jitter range: each step of the edge moves newY by up to 5
                    // pixels either way.
                    generate(padding, random(10), i);
                }

                fill(255);
                noStroke();
                // While padding is 0, these frame rectangles have zero thickness and cover
                // nothing.
                rect(xMinPic, yMinPic, W, padding); // top
                rect(xMinPic, yMinPic, padding, H); // left
                rect(xMinPic, yMinPic + H - padding, W, padding); // bottom
                rect(xMinPic + W - padding, yMinPic, padding, H); // right
                
                // id indexes transformation, so it must stay within that array's length.
                blend(previewImg, 0, 0, W, H, xMinPic, yMinPic, W, H, transformation[id]);
                
                fill(0);
                // Black bands above and below the picture hide strips whose jagged edge drifts
                // outside it vertically.
                rect(0, 0, width, yMinPic);
                rect(0, yMaxPic, width, height-yMaxPic);
            }

            void generate(int padding, float randomness, int index)
            {
                if (!toLoop)
                    noLoop();

                // The bound shrinks as index grows. For example, H=400, index=40 and random(15)=10
                // give 400-400=0, so strips further right start at or above the top edge.
                float newY = random(H - padding * 2 - random(15) * index);
                fill(random(255), random(255), random(255));
                noStroke();
                beginShape();
                
                // The outline runs top-right, top-left, down to startY, then along the jagged
                // edge. Closing it fills from the picture top down to that edge, and each later
                // strip overdraws the earlier ones.
                vertex(xMinPic + W - padding, yMinPic + padding);
                vertex(xMinPic + padding, yMinPic + padding);
                vertex(xMinPic + padding, startY);
                for (int i = padding; i < W - padding; ++i)
                {
                    if(killCrtEffect)
                        return;
                    
                    newY = newY - randomness / 2 + random(randomness);
                    vertex(xMinPic + i, yMinPic + newY);
                }
                
                endShape();
            }

            public void mousePressed()
            {
            }

            public void saveAfterEffect() throws Exception
            {
                String path = genPathAndNameForImage(effect.getName());
                get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path);

                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }

            public void clear()
            {
                
            }
        };
    }


    public void setBackgroundGradient(final String name)
    {
        effect = new BackgroundGradient()
        {
            private int W = previewImg.width;
            private int H = previewImg.height;

            public void setupEffectEnv()
            {
                colorMode(RGB, 255);
                smooth();
                noStroke();

                // Before any touch, the gradient is centred on the canvas.
                mouseX = width / 2;
                mouseY = height / 2;
            }

            public void effectNarrative()
            {
                if (!isMouseOverPic())
                    return;

                background(0);
                
                for (int i = 0; i < W; ++i)
                {
                    for (int j = 0; j < H; ++j)
                    {
                        int mx = mouseX - xMinPic;
                        int my = mouseY - yMinPic;
                        
                        // Red follows horizontal distance from the touch and green follows
                        // vertical distance. Blue depends only on the touch x: with mx = W/2,
                        // map(0, -W, W, 0, 255) gives 127.
                        int r = (int) map(mx - i, 0, W, 0, 255);
                        int g = (int) map(my - j, 0, H, 0, 255);
                        int b = (int) map(mx - W / 2, -W, W, 0, 255);
                        int c = color(r, g, b);
                       
                        set(xMinPic + i, yMinPic + j, c);
                    }
                }

                blend(previewImg, 0, 0, W, H, xMinPic, yMinPic, W, H, transformation[id]);
            }

            public void saveAfterEffect() throws Exception
            {
                String path = genPathAndNameForImage(effect.getName());
                get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }

        };
    }


    public void setColoredPixellation(final String name)
    {
        effect = new ColoredPixellation()
        {
            private int alpha =100;
            private int W = previewImg.width;
            private int H = previewImg.height;

            public void setupEffectEnv() throws Exception
            {
                colorMode(RGB, 255);
                noStroke();
                smooth();
            }

            public void effectNarrative() throws Exception
            {
                background(0);
           
                // Tiles step by 10 but are 20 wide, so each overlaps its neighbours. Alpha 100
                // mixes the overlapping colours, and the last row and column extend 10 pixels past
                // the picture.
                for (int hi = 0; hi < W; hi += 10)
                {
                    for (int bye = 0; bye < H; bye += 10)
                    {
                        if(killCrtEffect)
                            return;
                        
                        fill(random(0, 255), random(0, 255), random(0, 255), alpha);
                        noStroke();
                        rect(xMinPic + hi, yMinPic + bye, 20, 20);
                    }
                }


                // The second pass uses a fixed 200-pixel area from the picture's top-left corner,
                // whatever W and H are.
                int hi = 0, bye = 0;
                while (bye < 200)
                {
                    
                    if(killCrtEffect)
                        return;
            
                    if (hi == 200)
                    {
                        hi = 0;
                        bye = bye + 10;
                    }
                    
                    fill(random(0, 255), random(0, 255), random(0, 255), alpha);

                    noStroke();
                    rect(xMinPic + hi, yMinPic + bye, 10, 10);

                    hi += 10;
                }
               
                blend(previewImg, 0, 0, previewImg.width, previewImg.height, xMinPic, yMinPic, previewImg.width, previewImg.height, transformation[id]);
            }

            public void saveAfterEffect() throws Exception
            {
                String path = genPathAndNameForImage(effect.getName());
                get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));

            }

            public void mousePressed() 
            {
                // Cycles through the blend modes and wraps back to 0 after the last one.
                id = (id+1) % transformation.length;
            }
        };
    }


    public void setPrism(final String name)
    {
        effect = new Prism()
        {
            private int W = previewImg.width;
            private int H = previewImg.height;

            private float t;
            private float start_t;
            private float rotate;

            private int num_squares;
            private float square_size;
            private boolean toLoop = true;

            public void setupEffectEnv() throws Exception
            {
                colorMode(HSB, 255);
                background(0);

                num_squares = 24;
                t = 0;
            }

            public void effectNarrative() throws Exception
            {
                image(previewImg, width / 2, height / 2);
                square_size = HALF_PI;
                // The per-frame step of PI*0.025 gives one full turn every 80 frames.
                t += PI * 0.025f;

                // The loop adds 24 × TWO_PI/24 = TWO_PI to t. Restoring start_t keeps only the
                // per-frame step.
                start_t = t;
                for (int i = 0; i < num_squares; ++i)
                {
                    t += TWO_PI / num_squares;
                    rotate = -0.25f * t;
                    float cx = 1 * cos(t);
                    float cy = 1 * sin(t);

                    // find system coordinates for four square vertices
                    float sx1 = map(square_size * cos(PI * 0.25f + rotate) + cx, -2.5f, 2.5f, 0, W);
                    float sx2 = map(square_size * cos(PI * 0.75f + rotate) + cx, -2.5f, 2.5f, 0, W);
                    float sx3 = map(square_size * cos(PI * 1.25f + rotate) + cx, -2.5f, 2.5f, 0, W);
                    float sx4 = map(square_size * cos(PI * 1.75f + rotate) + cx, -2.5f, 2.5f, 0, W);

                    // The y range maps to H..0, so larger sine values are drawn higher.
                    float sy1 = map(square_size * sin(PI * 0.25f + rotate) + cy, -2.5f, 2.5f, H, 0);
                    float sy2 = map(square_size * sin(PI * 0.75f + rotate) + cy, -2.5f, 2.5f, H, 0);
                    float sy3 = map(square_size * sin(PI * 1.25f + rotate) + cy, -2.5f, 2.5f, H, 0);
                    float sy4 = map(square_size * sin(PI * 1.75f + rotate) + cy, -2.5f, 2.5f, H, 0);
                    noStroke();
                    // Hue is spread over the squares; for example, i=12 gives 127.5.
                    float h = map(i, 0, num_squares, 0, 255);

                    // Alpha 20 lets the overlapping squares build up colour where they cross.
                    fill(h, 255, 255, 20);
                    quad(xMinPic + sx1, yMinPic + sy1, xMinPic + sx2, yMinPic + sy2, xMinPic
                            + sx3, yMinPic + sy3, xMinPic + sx4, yMinPic + sy4);
                }
                t = start_t;
            }

            
            public void saveAfterEffect() throws Exception
            {
                String path = genPathAndNameForImage(effect.getName());
                get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }
            
            public void mousePressed()
            {
                // A touch toggles between pausing and resuming the animation.
                toLoop = !toLoop;

                if (toLoop)
                    loop();
                else
                    noLoop();
            }
        };
    }
}
