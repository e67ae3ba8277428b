/*
 * Computes where every view of the game screen goes, once, in the constructor, from the raw pixel
 * width, the screen height, the density scale and large mode; the layout methods afterwards only
 * read those fields. Header items, the two player bands and the footer are given in unscaled units
 * to ViewSizer.placeScaled together with scale. The board and its squares go to ViewSizer.place in
 * pixels. The constructor's steps depend on each other in order: large mode, startX, the height
 * check that sets shrink, cell size and grid origin, the paddings, then topHeight and gridTop.
 */
package com.ralnovio.reversiworld.view;

import android.widget.ImageView;
import android.widget.TextView;

import com.ralnovio.reversiworld.utils.ViewSizer;

import java.util.ArrayList;

/**
 * Lays out the game screen for one screen size. Bar and icon positions go through placeScaled
 * together with scale, while the grid uses place with sizes taken straight from the pixel width.
 */
public class BoardLayout {


    private static final String TAG = "ReversiGameDisplay";
    private static final int BOARD_SIZE = 8;

    /**
     * Density factor passed to every placeScaled call; startX also divides the pixel width by it
     * to get the screen width in unscaled units.
     */
    private float scale;

    private int spare;
    private float unusedScale = (float) 1.0;
    private boolean largeMode = false;

    /**
     * Unscaled height of each player band and of the footer; once shrink is set, the bands use
     * barSize - shrink.
     */
    private int barSize = 32;
    /**
     * Unscaled height of one header row; two rows stack at the top, so both player bands are
     * offset from borderSize*2.
     */
    private int borderSize = 36;
    /**
     * Pixel width, copied from rawWidth; it sets the cell size and is also passed unchanged as a
     * width to placeScaled.
     */
    private int width;
    private int rawWidth;

    /**
     * Unscaled width of one header icon; startX leaves exactly two of them at the right edge.
     */
    private int iconSize = 52;



    /**
     * Zero unless the constructor finds the layout too tall, then barSize/6.
     */
    private int shrink = 0; // amount to reduce by


    /**
     * The square band labels are barSize - labelPadding on each side, and half of it is their left
     * offset.
     */
    private int labelPadding = 0;
    private int iconPadding = 0;

    /**
     * Unscaled x of the header icons' left edge.
     */
    private int startX;
    private float fitScale = (float) 1.0;

    /**
     * Pixel side of one square; gridLeft and gridTop are the board's pixel origin.
     */
    private int cellSize;
    private int gridLeft = 0;
    private int gridTop;

    /**
     * Kept because the footer methods derive their y from it on every call.
     */
    private int screenHeight;
    private int topHeight;
    /**
     * Set together with shrink; the footer methods test this flag, while the padding steps test
     * shrink > 0.
     */
    private boolean shrunk = false;


    /**
     * Every position is fixed here and never recomputed, so a new size or mode needs a new
     * instance.
     */
    public BoardLayout(int rawWidth, int screenHeight, float scale, boolean largeMode) {

        this.rawWidth = rawWidth;
        this.width = this.rawWidth;
        this.scale = scale;
        this.screenHeight = screenHeight;
        this.largeMode = largeMode;

        // Large mode doubles the border, bar and icon sizes. It has to run before startX,
        // totalHeight and topHeight, which are all derived from them.
        if (largeMode) {
            borderSize *= 2;
            barSize *= 2;
            iconSize *=2;
        }

        // With width 720, scale 2.0 and iconSize 52, startX = 720/2.0 - 104 = 256.
        startX = (int) (width/scale - iconSize *2);

        // With borderSize 36, barSize 32, scale 2 and width 720: (72 + 64) * 2 + 720 = 992, which
        // fits a 1280 pixel screen, so nothing shrinks.
        int totalHeight = (int) ((borderSize*2 + barSize*2)*scale + width);

        // When the scaled bars plus a board as wide as the screen are taller than the screen,
        // each bar loses shrink = barSize/6 (32/6 = 5, or 10 in large mode). The shrunk flag
        // also moves the screen-bottom items up by that amount.
        if (totalHeight >screenHeight) {
            shrink = barSize/6;
            fitScale -= 0.1f;
            shrunk = true;
        }

        fitScale = 1.0f;

        // width/BOARD_SIZE is integer division, so a width of 725 gives cells of 90 with 5 pixels
        // left over.
        cellSize = (int) (width/BOARD_SIZE*fitScale);

        // Splits the leftover evenly, so a width of 725 gives gridLeft = 5/2 = 2.
        gridLeft = (width - cellSize*BOARD_SIZE)/2;

        // The left offset is labelPadding/2: 1 normally, 4 when shrunk, giving labels of 30 or 24
        // with barSize 32.
        labelPadding = 2;
        // With shrunk bars, labels are drawn 8 smaller than the bar instead of 2 (barSize -
        // labelPadding).
        if (shrink>0) {
            labelPadding = 8;
        }

        // Icons use their own padding: when shrunk, an icon is 32 - 10 = 22 on a side, with a left
        // offset of 5.
        iconPadding = 2;
        if (shrink>0) {
            iconPadding = 10;
        }

        // Two borders and two bars, scaled. With borderSize 36, barSize 32, no shrink and scale 2:
        // (72 + 64) * 2 = 272.
        topHeight = (int) (((borderSize*2)+(barSize-shrink)*2) * scale);



        // adjust top

        int freeSpace = (screenHeight/*total height*/ - barSize/* footer*/ - topHeight /* top*/);

        // Centres the board between the top area and the footer. On a 1280 pixel screen the free
        // space is 1280 - 32 - 272 = 976 and half of it is 488. Subtracting half of a 720 board
        // leaves 128, so gridTop = 272 + 128 - 3 = 397. If the board is taller than the free
        // space, spareSpace goes negative and the grid moves up into the top area.
        int spareSpace = freeSpace/2;
        spareSpace -= (cellSize*BOARD_SIZE)/2; // remove half the board

        gridTop = topHeight+spareSpace-3;



    }

    /**
     * First icon on the top header row: one icon wide and one border high.
     */
    public void layoutBackButton(ImageView icon) {

        ViewSizer.placeScaled(icon,startX,0 /* left,top */,

                iconSize,
                borderSize /* width,height */,
                scale);

    }

    /**
     * Uses the same arithmetic as layoutSquares, so the view lands exactly on the square of
     * cellNumber.
     */
    public void layoutLastDraw(ImageView cell,int cellNumber) {

        if (cell != null) {
            // Subtracting one makes a returned row or column of 1 land on gridTop or gridLeft. A
            // null cell is ignored.
            int row = ReversiBoard.row(cellNumber) - 1;
            int column = ReversiBoard.column(cellNumber) - 1;

            ViewSizer.place(cell,column * cellSize + gridLeft,

                    gridTop+ row* cellSize /* left,top */,

                    cellSize,
                    cellSize /* width,height */);
        }

    }

    public void layoutBlackBrickCounter(TextView  label) {
        placeBottomLeftLabel(label);
    }

    /**
     * Places each square view at the pixel position of the cell number in its tag.
     */
    public void layoutSquares(ArrayList<ImageView> cellViews) {

        int cellNumber=0;
        for (ImageView cell:cellViews
        ) {
            // Null entries are skipped without advancing cellNumber.
            if (cell == null) {
                continue;
            }else {

                // This check uses the previous view's tag plus one, so after a view tagged size-1
                // or higher is placed, the next non-null view ends the loop.
                if (cellNumber<cellViews.size()) {
                    // Each view's tag must hold its Integer cell number, and the position comes
                    // from the tag, not from the view's place in the list. A missing or
                    // non-Integer tag throws.
                    cellNumber= (int) cell.getTag();
                    int row = ReversiBoard.row(cellNumber) - 1;
                    int column = ReversiBoard.column(cellNumber) - 1;




                    // A view stays unplaced only when both row and column come out below zero.
                    if (row>-1 || column>-1) {
                        ViewSizer.place(cell, column * cellSize + gridLeft,

                                gridTop + row * cellSize /* left,top */,

                                cellSize,
                                cellSize /* width,height */);
                    }
                }else {
                    break;
                }

            }

            cellNumber++;
        }

    }

    public void layoutBlackBrick(ImageView blackBrick) {
        placeBottomLeftIcon(blackBrick);
    }

    public void layoutBlackTitle(TextView blackTitle) {
        placeBottomWideLabel(blackTitle);
    }

    /**
     * Second header row, directly under the back and menu buttons, two icons wide.
     */
    public void layoutChatButton(ImageView chatButton) {
        ViewSizer.placeScaled(chatButton, startX, borderSize  /* left,top */,

                iconSize*2,
                borderSize /* width,height */,
                scale);

    }

    /**
     * A small square over the right half of the chat button. With iconSize 52 its x is startX +
     * 78, and its side is 36/2 + 3 = 21.
     */
    public void layoutChatCounter(TextView chatCounter) {
        ViewSizer.placeScaled(chatCounter, startX +iconSize*2 - iconSize/2,  borderSize  /* left,top */,

                borderSize/2 +3,
                borderSize/2 +3 /* width,height */,
                scale);

    }

    /**
     * Exactly eight cells wide and high. Pixels lost to the integer cell size stay outside it,
     * split by gridLeft.
     */
    public void layoutBoardBackground(ImageView boardBackground) {
                ViewSizer.place(boardBackground,gridLeft,gridTop /* left,top */,

                cellSize*BOARD_SIZE,
                cellSize*BOARD_SIZE /* width,height */);

    }


    /**
     * Starts one barSize in, to the right of the square icon slot at the band's left end.
     */
    public void layoutPlayerOneName(TextView playerOneName) {
        ViewSizer.placeScaled(playerOneName,barSize  , borderSize*2  /* left,top */,

                width - barSize ,
                barSize-shrink,
                scale);

    }

    /**
     * Square slot at the left end of the first band. It is sized from barSize - labelPadding, not
     * barSize - shrink.
     */
    public void placeBottomLeftLabel(TextView bottomLeftLabel) {
        ViewSizer.placeScaled(bottomLeftLabel ,labelPadding/2  , borderSize*2  /* left,top */,

                barSize-labelPadding ,
                barSize-labelPadding,
                scale);

    }



    /**
     * Fills the header to the left of the icons: startX wide and both header rows high.
     */
    public void layoutLogo(ImageView logo) {
        ViewSizer.placeScaled(logo, (float) 0.0, 0  /* left,top */,

             startX,

                2*borderSize ,
                scale);
    }

    /**
     * Second top-row icon. It ends at startX + 2*iconSize, which is width/scale, the right edge in
     * unscaled units.
     */
    public void layoutMenuButton(ImageView menuButton) {
        ViewSizer.placeScaled(menuButton, startX+iconSize, 0  /* left,top */,

                iconSize,

                borderSize ,
                scale);
    }

    /**
     * Spans the first band except half a bar at the right.
     */
    public void placeBottomWideLabel(TextView bottomWideLabel) {
        ViewSizer.placeScaled(bottomWideLabel, (float) 0.0, borderSize*2  /* left,top */,

             width-barSize/2,
                barSize-shrink,
                scale);
    }


    /**
     * Full-width background of the first band; layoutWhiteBackground draws the same shape one band
     * lower.
     */
    public void layoutBlackBackground(ImageView blackBackground) {
        ViewSizer.placeScaled(blackBackground, (float) 0.0, borderSize*2  /* left,top */,

                width,
                barSize-shrink,
                scale);
     }


    public void layoutPlayerTwoName(TextView playerTwoName) {
        // The second band starts at borderSize*2 + barSize - shrink, directly under the first band
        // at borderSize*2, so both move together if shrink changes.
        ViewSizer.placeScaled(playerTwoName, barSize,borderSize*2 +barSize-shrink  /* left,top */,

                width - barSize ,
                barSize-shrink,
                scale);

    }

    /**
     * Icon counterpart of placeBottomLeftLabel, inset by iconPadding instead of labelPadding.
     */
    public void placeBottomLeftIcon(ImageView icon) {
        ViewSizer.placeScaled(icon ,iconPadding/2  , borderSize*2  /* left,top */,

                barSize-iconPadding ,
                barSize-iconPadding,
                scale);

    }

    /**
     * Same square slot as placeBottomLeftLabel, moved down into the second band.
     */
    public void placeBottomEdgeLabel(TextView bottomEdgeLabel) {
        ViewSizer.placeScaled(bottomEdgeLabel ,labelPadding/2  , borderSize*2 +barSize-shrink /* left,top */,

                barSize-labelPadding ,
                barSize-labelPadding,
                scale);
    }

    public void layoutWhiteBackground(ImageView whiteBackground) {
        ViewSizer.placeScaled(whiteBackground,(float) 0.0  , borderSize*2 +barSize-shrink  /* left,top */,

                width,
                barSize-shrink ,
                scale);

     }

    public void placeBottomBandLabel(TextView bottomBandLabel) {
        ViewSizer.placeScaled(bottomBandLabel,(float) 0.0  , borderSize*2 +barSize-shrink  /* left,top */,

                width-barSize/2,
                barSize-shrink ,
                scale);

    }

    public void placeBottomBandIcon(ImageView bottomBandIcon) {

        ViewSizer.placeScaled(bottomBandIcon ,iconPadding/2  ,
                borderSize*2 +barSize-shrink  /* left,top */,

                barSize-iconPadding ,
                barSize-iconPadding,
                scale);

    }

    public void layoutGameInfoText(TextView gameInfoText) {

        // The footer's top in unscaled units, truncated to int and raised by shrink when shrunk.
        // For screenHeight 1280, barSize 32 and scale 2: (1280 - 32) / 2 = 624.
        float adjustY = shrunk ? (int) ((screenHeight-barSize)/scale) -  shrink : (int) ((screenHeight-barSize)/scale);

       ViewSizer.placeScaled(gameInfoText,(float) 0.0  , adjustY  /* left,top */,

                width,
                barSize-shrink ,
                scale);
     }

    /**
     * Same y as layoutGameInfoText, but it keeps the full barSize height even when shrunk.
     */
    public void layoutGameInfoBackground(ImageView gameInfoBackground) {
        float adjustY = shrunk ? (int) ((screenHeight-barSize)/scale) -  shrink : (int) ((screenHeight-barSize /* footer height */ )/scale);

        ViewSizer.placeScaled(gameInfoBackground,(float) 0.0  , adjustY  /* left,top */,

                width,
                barSize ,
                scale);
    }

    /**
     * The white side uses the second-band slots, mirroring the black side's first-band slots.
     */
    public void layoutWhiteBrickCounter(TextView whiteBrickCounter) {
        placeBottomEdgeLabel(whiteBrickCounter);
    }

    public void layoutWhiteBrick(ImageView whiteBrick) {
        placeBottomBandIcon(whiteBrick);
    }

    public void layoutWhiteTitle(TextView whiteTitle) {
        placeBottomBandLabel(whiteTitle);
    }
}
