/*
 * Wraps a string into lines by summing glyph widths, storing each line's start index and width,
 * then paints it in one of three modes. Mode 0 fills the background and centres each line. Modes 3
 * and 4 draw a bordered, auto-scrolling box and then fall through into the mode 0 drawing. Mode 6
 * draws a single shadowed line that slides back and forth. layout must run before paint or
 * tickMarquee, since both read chars, lineStarts and textHeight.
 */
import javax.microedition.lcdui.Graphics;

public final class TextBlock implements Constants {
	public char[] chars;
	public int lineCount;
	public int textWidth;
	public int textHeight;
	public int textColor;
	public int backColor;
	public int originX;
	public int wrapWidth;
	public byte alignment;
	public int[] lineStarts;
	public int[] lineWidths;
	public int scrollOffset;
	public PoolMIDlet midlet;
	public int timer;
	public int marqueeOffset;
	public int marqueeTicks;
	public int pauseTicks = 0;
	public int scrollAmount = 0;
	public int scrollStep = 2;
	public int maxLineWidth;
	public boolean reverseDirection;


	public TextBlock(PoolMIDlet midlet) {
		this.midlet = midlet;
	}

	/**
	 * wrapWidth must be nonzero, since it divides totalWidth when sizing lineStarts.
	 */
	public final void layout(String text, int originX, int alignment, int textColor, int backColor, int wrapWidth) {
		this.marqueeOffset = 0;
		this.marqueeTicks = 0;
		this.wrapWidth = wrapWidth;
		// Mode 6 measures against a local width of 1000, so normal text stays on one line;
		// maxLineWidth bounds the marquee instead.
		if(alignment == 6) {
			this.maxLineWidth = GameCanvas.screenWidth - 6;
			wrapWidth = 1000;
		}

		this.chars = text.toCharArray();
		int totalWidth = 0;

		for(int i = 0; i < this.chars.length; ++i) {
			switch(alignment) {
			case 0:    // 对齐方式为 0，或对齐方式为 4
			case 4:
				totalWidth += PoolMIDlet.font.charWidth(this.chars[i]);
				break;
			case 6:    // 对齐方式为 6
				totalWidth += PoolMIDlet.menufont.charWidth(this.chars[i]);
				break;
			default:
				break;
			}
		}

		this.lineCount = 0;
		int spaceWidth;
		if (alignment == 6) {
			spaceWidth = PoolMIDlet.menufont.charWidth(' ');
		}else {
			spaceWidth = PoolMIDlet.font.charWidth(' ');
		}

		// 长度为 3 * 总宽度 / 最大宽度 + 6
		this.lineStarts = new int[totalWidth * 3 / wrapWidth + 6];
		this.lineStarts[0] = 0;
		this.lineWidths = new int[this.lineStarts.length];

		int lastSpaceIndex = 0;
		int currentWidth = 0;
		int spaceGap = 0;

		// A yes or no button whose text would not fit shrinks to half the screen minus 25.
		if((this == GameCanvas.yesButton || this == GameCanvas.noButton) && totalWidth >= wrapWidth) {
			this.wrapWidth = (GameCanvas.screenWidth - 25) >> 1;
			wrapWidth = this.wrapWidth;
		}

		for(int i = 0; i < this.chars.length; ++i) {
			if (alignment == 6) {
				currentWidth += PoolMIDlet.menufont.charWidth(this.chars[i]);
			} else {
				currentWidth += PoolMIDlet.font.charWidth(this.chars[i]);
			}

			// 已经遍历完所有字符，或当前宽度已经达到最大宽度
			if (i == this.chars.length - 1 || currentWidth >= wrapWidth - 12) {
				// Breaks at the last space, which then starts the next line. spaceGap includes the
				// space, so the leftover currentWidth is what follows it.
				if (lastSpaceIndex > 0 && i < this.chars.length - 1) {
					this.lineStarts[this.lineCount + 1] = lastSpaceIndex;       // 在最后一个空格处换行
					this.lineWidths[this.lineCount] = spaceGap;                 // 当前行的宽度
					currentWidth -= spaceGap;
				} else if (i == this.chars.length - 1) {
					this.lineStarts[this.lineCount + 1] = i + 1;
					this.lineWidths[this.lineCount] = currentWidth;
					currentWidth = 0;
				} else {
					this.lineStarts[this.lineCount + 1] = i;
					this.lineWidths[this.lineCount] = PoolMIDlet.font.charsWidth(this.chars, this.lineStarts[this.lineCount], this.lineStarts[this.lineCount + 1] - this.lineStarts[this.lineCount]);
					currentWidth = 0;
				}
				++this.lineCount;
				// Space tracking is per line, so a space on a finished line is never reused as a
				// break.
				lastSpaceIndex = 0;
				spaceGap = 0;
			} else if (this.chars[i] == ' ') {
				lastSpaceIndex = i;
				spaceGap = currentWidth;
			}
		}

		this.alignment = (byte)alignment;
		this.backColor = backColor;
		this.textColor = textColor;
		this.originX = originX;
		this.textWidth = wrapWidth;
		// alignment is stored first because getLineHeight picks the font by alignment.
		this.textHeight = this.getLineHeight() * this.lineCount;
		// scrollAmount is in quarter pixels, so a 15-pixel line gives a step of 3, which is 0.75
		// pixels per frame.
		this.scrollStep = this.getLineHeight() / 5;
		if(this.scrollStep < 2) {
			this.scrollStep = 2;
		}

	}

	public final void showDialogString(int stringId, int wrapWidth, int ignored, int dialogFrame) {
		this.showDialog(PoolMIDlet.getString(stringId), wrapWidth, dialogFrame);
	}

	/**
	 * Unless GameStatus is 19, the current soft keys are parked in menuFooter and messageText, a
	 * single left key is installed and the right key is cleared. The text is laid out in mode 0,
	 * then switched to mode 4 so paint draws the scrolling box, with a 90-frame hold before it
	 * scrolls.
	 */
	public final void showDialog(String text, int wrapWidth, int dialogFrame) {
		if(PoolMIDlet.GameStatus != 19) {
			PoolMIDlet.menuFooter = PoolMIDlet.softKeyLeft;
			PoolMIDlet.messageText = PoolMIDlet.softKeyRight;
			PoolMIDlet.softKeyLeft = new TextBlock(PoolMIDlet.instance);
			PoolMIDlet.softKeyLeft.layout(PoolMIDlet.getString(323), 1, 0, 0, 16777215, GameCanvas.screenWidth / 2);
			PoolMIDlet.softKeyRight = null;
		}

		// A full-screen-width request is narrowed by 16 to leave room for the border.
		if(wrapWidth == GameCanvas.screenWidth) {
			wrapWidth -= 16;
		}

		this.layout(text, 1, 0, 0, 16777215, wrapWidth);
		timer = dialogFrame;
		this.alignment = 4;
		this.scrollOffset = 0;
		this.pauseTicks = 90;
		this.scrollAmount = 0;
	}

	public final void layoutString(int stringId, int originX, int alignment, int textColor, int backColor, int wrapWidth) {
		this.layout(PoolMIDlet.getString(stringId), originX, alignment, textColor, backColor, wrapWidth);
	}

	public final int getLineHeight() {
		return this.alignment != 6 ? PoolMIDlet.font.getHeight() : PoolMIDlet.menufont.getHeight();
	}

	/**
	 * Measures with menufont, so it matches only alignment 6; line + 1 must not exceed
	 * lineCount.
	 */
	public final int getLineWidth(int line) {
		return PoolMIDlet.menufont.charsWidth(this.chars, this.lineStarts[line], this.lineStarts[line + 1] - this.lineStarts[line]);
	}

	public final int getWidth() {
		return textWidth;
	}

	/**
	 * Adds 8 quarter pixels, which is 2 pixels, and holds auto-scroll for 20 frames; paint caps
	 * the upper end.
	 */
	public final void increaseScroll() {
		this.pauseTicks = 20;
		this.scrollAmount += 8;
	}

	public final void decreaseScroll() {
		this.pauseTicks = 20;
		this.scrollAmount -= 8;
		if(this.scrollAmount < 0) {
			this.scrollAmount = 0;
		}
	}

	/**
	 * The caller's clip is saved here and restored at the end, whichever mode runs.
	 */
	public final void paint(Graphics g, int originX, int originY) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(originX, originY, this.getWidth(), this.textHeight);
		int visibleHeight = 0;

        //判断alignment是哪种对齐方式
		switch(this.alignment) {
		case 3:    // 对齐方式为 3，或对齐方式为 4：带边框的滚动对话框
		case 4:
			// The visible box height is capped at screenHeight - 25.
			if(this.textHeight > GameCanvas.screenHeight - 20) {    // textHeight 大于屏幕高度减 20
				visibleHeight = GameCanvas.screenHeight - 20 - 5;
			} else {
				visibleHeight = this.textHeight;
			}

			// Centres the box on originY and keeps it between 4 and screenHeight - 20. With
			// visibleHeight 100 and originY 100, it becomes 53.
			originY += -(visibleHeight >> 1) + 3;
			if(originY < 4) {              // 将 originY 限定在屏幕范围内
				originY = 4;
			} else if(originY + visibleHeight > GameCanvas.screenHeight - 20) {
				originY = GameCanvas.screenHeight - 20 - visibleHeight + 2;
			}

			// 设置裁剪区域
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			// 绘制边框
			g.drawImage(PoolMIDlet.images[27], originX - 4, originY - 4, 20);
			g.drawImage(PoolMIDlet.images[28], originX + this.textWidth - 2, originY - 4, 20);
			g.drawImage(PoolMIDlet.images[29], originX - 4, originY + visibleHeight - 2, 20);
			g.drawImage(PoolMIDlet.images[30], originX + this.textWidth - 2, originY + visibleHeight - 2, 20);

			// Row 0 is the inverse of backColor and row 1 is a quarter-inverse,
			// three-quarter-background blend. Masking with 0xfcfcfc clears the low two bits of
			// each channel, so the sum cannot carry between channels. Rows 2 and 3 are backColor.
			for(int borderIndex = 0; borderIndex < 4; ++borderIndex) {
				if(borderIndex == 0) {
					g.setColor(16777215 - this.backColor);
				} else if(borderIndex == 1) {
					g.setColor((16777215 - this.backColor & 0xfcfcfc) + (this.backColor & 0xfcfcfc) * 3 >> 2);
				} else {
					g.setColor(this.backColor);
				}

				// 绘制各边
				g.drawLine(originX + 2, originY + borderIndex - 4, originX + this.textWidth - 2, originY + borderIndex - 4);
				g.drawLine(originX + 2, originY + visibleHeight + 3 - borderIndex, originX + this.textWidth - 2, originY + visibleHeight + 3 - borderIndex);
				g.drawLine(originX + borderIndex - 4, originY + 2, originX + borderIndex - 4, originY + visibleHeight - 2);
				g.drawLine(originX + this.textWidth + 3 - borderIndex, originY + 2, originX + this.textWidth + 3 - borderIndex, originY + visibleHeight - 2);
			}

			// 设置裁剪区域
			g.setClip(originX - 1, originY - 1, this.textWidth + 2, visibleHeight + 2);
			// Auto-scroll advances only after pauseTicks has counted down.
			if(this.pauseTicks > 0) {
				--this.pauseTicks;
			} else {
				this.scrollAmount += this.scrollStep;
			}

			// Clamps so the text's bottom never scrolls above the box bottom; text shorter than
			// the box gets a limit of 0.
			if(this.scrollAmount >> 2 > this.textHeight - visibleHeight) {
				this.scrollAmount = this.textHeight - visibleHeight << 2;
			}

			originY -= this.scrollAmount >> 2;
		// Cases 3 and 4 fall through here with originY already shifted up by the scroll.
		case 0:      // 对齐方式为0：填充背景并逐行居中绘制文字
			g.setColor(this.backColor);
			g.fillRect(originX, originY, this.textWidth, this.textHeight);
			g.setFont(PoolMIDlet.font);
			g.setColor(this.textColor);
			if(this.getLineHeight() * this.lineCount < this.textHeight) {
				originY += (this.textHeight - this.getLineHeight() * this.lineCount) / 2;
			}

			for(int line = 0; line < this.lineCount; ++line) {
				this.originX = 1;
				int lineStart = this.lineStarts[line];
				int lineLength = this.lineStarts[line + 1] - this.lineStarts[line];
				// Skips the space that a wrap at a space leaves at the start of a line.
				if(this.chars[lineStart] == ' ') {
					++lineStart;
					--lineLength;
				}

				// Anchor 17 is TOP|HCENTER, so each line is centred on the middle of textWidth.
				g.drawChars(this.chars, lineStart, lineLength, originX + (this.textWidth >> 1), originY - 1, 17);
				originY += this.getLineHeight();
			}
			break;
		case 6:      // 对齐方式为6
			// Only the first line is drawn. When it is wider than maxLineWidth, it shifts by half
			// the overflow minus marqueeOffset, in the direction set by reverseDirection.
			int lineWidth = this.getLineWidth(0);
			if(lineWidth > this.maxLineWidth) {
				int lineOffset = 1;
				if(lineWidth % 2 == 1) {
					++lineOffset;
				}

				if(this.reverseDirection) {
					originX -= lineOffset + ((lineWidth - this.maxLineWidth >> 1) - this.marqueeOffset);
				} else {
					originX += 2 + ((lineWidth - this.maxLineWidth >> 1) - this.marqueeOffset);
				}
			}

			g.setClip(2, originY - 2, GameCanvas.screenWidth - 4, this.textHeight + 2);
			g.setFont(PoolMIDlet.menufont);
			g.setColor(0);    // 文字阴影
			// A black copy offset 2 pixels up and left serves as the shadow under the coloured
			// text.
			g.drawChars(this.chars, this.lineStarts[0], this.lineStarts[1] - this.lineStarts[0], originX - 2, originY - 2, 17);
			g.setColor(this.textColor);    // 文字颜色
			g.drawChars(this.chars, this.lineStarts[0], this.lineStarts[1] - this.lineStarts[0], originX, originY, 17);
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Call once per frame. It holds for 15 ticks, then moves the offset one pixel per tick until
	 * lineWidth - marqueeOffset reaches maxLineWidth - 3, then holds again and flips direction.
	 * With widths 120 and 100 it stops at offset 23.
	 */
	public final void tickMarquee() {
		int lineWidth = this.getLineWidth(0);
		if(this.marqueeTicks == 15) {
			if(lineWidth - this.marqueeOffset == this.maxLineWidth - 3) {
				this.marqueeOffset = 0;
				this.marqueeTicks = 0;
				this.reverseDirection = !this.reverseDirection;
			}
		} else if(this.marqueeTicks > 15 && lineWidth > this.maxLineWidth) {
			if(lineWidth - this.marqueeOffset > this.maxLineWidth - 3) {
				++this.marqueeOffset;
			} else {
				this.marqueeTicks = 0;
			}
		}

		++this.marqueeTicks;
	}
}
