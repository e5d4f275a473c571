/*
 * Canvas0815: the first page of a document as background, with one image (QR code, signature or
 * text) on top that can be moved by dragging and resized by its lower right corner, with mouse or
 * touch. The page image is rendered at 110 dpi, so canvas pixels are turned into PDF points
 * through the background's natural size. Canvas rects (get/setQrCodeCanvasRect and the rects of
 * static overlays) are fractions of the canvas' width and height, so they survive a resize.
 */
(function () {
    var PDF_DPI = 110, BASE_WIDTH = 594, HANDLE = 12, MARGIN = 10;

    function loadImage(src, onload) {
        var img = new Image();
        img.onload = onload;
        if (src) img.src = src;
        return img;
    }

    function loaded(img) {
        return img && img.complete && img.naturalWidth > 0;
    }

    function Canvas0815(options) {
        var self = this;
        this.options = options;
        this.canvas = document.getElementById(options.canvasElementId);
        this.ctx = this.canvas.getContext('2d');
        this.rect = null;
        this.background = loadImage(options.backgroundImageSrc, function () { self.draw(); });
        this.image = loadImage(options.qrCodeImageSrc, function () {
            if (!self.rect) self.initRect();
            self.draw();
        });
        this.overlays = (options.staticOverlays || []).map(function (o) {
            return { overlay: o, image: o.type === 'image' ? loadImage(o.imageSrc, function () { self.draw(); }) : null };
        });
        if (options.attachListenersToCanvas) this.attachListeners();
        this.draw();
    }

    /** Starts at the upper right corner, at most maxStartSizeX/Y (for a 594 px wide canvas) large. */
    Canvas0815.prototype.initRect = function () {
        var s = this.canvas.width / BASE_WIDTH;
        var ratio = this.image.naturalWidth / this.image.naturalHeight || 1;
        var w = Math.min((this.options.maxStartSizeX || 100) * s, (this.options.maxStartSizeY || 100) * s * ratio);
        this.rect = { x: this.canvas.width - w - MARGIN * s, y: MARGIN * s, w: w, h: w / ratio };
    };

    /** Canvas pixels per pixel of the background image, which is drawn at the top left. */
    Canvas0815.prototype.pageScale = function () {
        var bg = this.background;
        return Math.min(this.canvas.width / bg.naturalWidth, this.canvas.height / bg.naturalHeight);
    };

    Canvas0815.prototype.toPoints = function (px) {
        return px / this.pageScale() * 72 / PDF_DPI;
    };

    Canvas0815.prototype.getQrCodePosition = function () {
        return { x: this.toPoints(this.rect.x), y: this.toPoints(this.rect.y) };
    };

    Canvas0815.prototype.getQrCodeSize = function () {
        return { x: this.toPoints(this.rect.w), y: this.toPoints(this.rect.h) };
    };

    Canvas0815.prototype.getQrCodeCanvasRect = function () {
        var c = this.canvas, r = this.rect;
        return { x: r.x / c.width, y: r.y / c.height, sizeX: r.w / c.width, sizeY: r.h / c.height };
    };

    Canvas0815.prototype.setQrCodeCanvasRect = function (rect) {
        this.rect = this.fromCanvasRect(rect);
        this.draw();
    };

    Canvas0815.prototype.fromCanvasRect = function (rect) {
        var c = this.canvas;
        return { x: rect.x * c.width, y: rect.y * c.height, w: rect.sizeX * c.width, h: rect.sizeY * c.height };
    };

    /** The text in the upper part of the box and the footer text small below it, both fitted. */
    Canvas0815.prototype.drawText = function (r, text, footerText) {
        var ctx = this.ctx;
        function fit(t, maxHeight, top) {
            if (!t) return;
            var size = maxHeight;
            ctx.font = size + 'px sans-serif';
            while (size > 4 && ctx.measureText(t).width > r.w) {
                size -= 1;
                ctx.font = size + 'px sans-serif';
            }
            ctx.fillText(t, r.x, top + maxHeight / 2);
        }
        ctx.fillStyle = '#000';
        ctx.textBaseline = 'middle';
        fit(text, footerText ? r.h * 0.6 : r.h * 0.8, r.y);
        fit(footerText, r.h * 0.25, r.y + r.h * 0.7);
    };

    Canvas0815.prototype.draw = function () {
        var c = this.canvas, ctx = this.ctx, self = this;
        ctx.fillStyle = '#fff';
        ctx.fillRect(0, 0, c.width, c.height);
        if (loaded(this.background)) {
            var s = this.pageScale();
            ctx.drawImage(this.background, 0, 0, this.background.naturalWidth * s, this.background.naturalHeight * s);
        }
        this.overlays.forEach(function (entry) {
            var r = self.fromCanvasRect(entry.overlay.rect);
            if (loaded(entry.image)) ctx.drawImage(entry.image, r.x, r.y, r.w, r.h);
            if (entry.overlay.type === 'text') self.drawText(r, entry.overlay.text, entry.overlay.footerText);
        });
        var r = this.rect;
        if (!r) return;
        if (loaded(this.image)) ctx.drawImage(this.image, r.x, r.y, r.w, r.h);
        if (this.options.textOverlay) this.drawText(r, this.options.textOverlay.text, this.options.textOverlay.footerText);
        ctx.strokeStyle = '#2185d0';
        ctx.setLineDash([4, 3]);
        ctx.strokeRect(r.x, r.y, r.w, r.h);
        ctx.setLineDash([]);
        ctx.fillStyle = '#2185d0';
        ctx.fillRect(r.x + r.w - HANDLE / 2, r.y + r.h - HANDLE / 2, HANDLE, HANDLE);
    };

    /** What a pointer at p would grab: 'resize' at the corner handle, 'move' inside, else null. */
    Canvas0815.prototype.hit = function (p) {
        var r = this.rect;
        if (!r) return null;
        if (Math.abs(p.x - r.x - r.w) <= HANDLE && Math.abs(p.y - r.y - r.h) <= HANDLE) return 'resize';
        if (p.x >= r.x && p.x <= r.x + r.w && p.y >= r.y && p.y <= r.y + r.h) return 'move';
        return null;
    };

    Canvas0815.prototype.attachListeners = function () {
        var self = this, c = this.canvas, drag = null;
        c.style.touchAction = 'none';
        function point(e) {
            var b = c.getBoundingClientRect();
            return { x: (e.clientX - b.left) * c.width / b.width, y: (e.clientY - b.top) * c.height / b.height };
        }
        c.addEventListener('pointerdown', function (e) {
            var p = point(e), mode = self.hit(p);
            if (!mode) return;
            drag = { mode: mode, start: p, rect: Object.assign({}, self.rect) };
            c.setPointerCapture(e.pointerId);
            e.preventDefault();
        });
        c.addEventListener('pointermove', function (e) {
            var p = point(e);
            if (!drag) {
                var mode = self.hit(p);
                c.style.cursor = mode === 'resize' ? 'nwse-resize' : mode === 'move' ? 'move' : 'default';
                return;
            }
            var r0 = drag.rect, dx = p.x - drag.start.x, dy = p.y - drag.start.y;
            if (drag.mode === 'move') {
                self.rect.x = Math.max(0, Math.min(c.width - r0.w, r0.x + dx));
                self.rect.y = Math.max(0, Math.min(c.height - r0.h, r0.y + dy));
            } else {
                var w = Math.max(HANDLE * 2, Math.min(c.width - r0.x, r0.w + Math.max(dx, dy * r0.w / r0.h)));
                self.rect.w = w;
                self.rect.h = w * r0.h / r0.w;
            }
            self.draw();
            e.preventDefault();
        });
        function end() { drag = null; }
        c.addEventListener('pointerup', end);
        c.addEventListener('pointercancel', end);
    };

    window.Canvas0815 = Canvas0815;
})();
