precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D texture;
uniform vec2 texOffset;
uniform float p_k_ga;
uniform float p_k_bi;
uniform float p_inv_uni_sigColor2x2;
uniform float p_wg_ga;
uniform float p_inv_wg_ga_sum;
uniform float p_wg_space;
uniform sampler2D lut_texture0;
uniform sampler2D lut_texture1;
uniform sampler2D lut_texture2;
uniform float p_LUT_ratio0;
uniform float p_LUT_ratio1;
uniform float p_LUT_ratio2;

// A 512x512 table of 8x8 tiles, one tile per blue level; the colour's red and green pick the
// texel inside the two tiles nearest its blue.
vec3 lookup(sampler2D lut, vec3 color) {
    float blue = color.b * 63.0;
    vec2 tile1 = vec2(mod(floor(blue), 8.0), floor(floor(blue) / 8.0));
    vec2 tile2 = vec2(mod(ceil(blue), 8.0), floor(ceil(blue) / 8.0));
    vec2 inTile = 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * color.rg;
    vec3 color1 = texture2D(lut, tile1 * 0.125 + inTile).rgb;
    vec3 color2 = texture2D(lut, tile2 * 0.125 + inTile).rgb;
    return mix(color1, color2, fract(blue));
}

vec3 smoothed;
float smoothedWeights;

void addBilateral(vec2 offset, float spaceWeight, vec3 gauss) {
    vec3 c = texture2D(texture, textureCoordinate + offset).rgb;
    vec3 diff = c - gauss;
    float w = spaceWeight * exp(-dot(diff, diff) * p_inv_uni_sigColor2x2);
    smoothed += w * c;
    smoothedWeights += w;
}

// Gaussian pass, then a bilateral pass whose colour weights compare with the Gaussian result,
// both over the centre and its four neighbours at k steps of texOffset with the given weights.
void main() {
    vec4 centre = texture2D(texture, textureCoordinate);
    vec2 ga = texOffset * p_k_ga;
    vec3 gauss = (centre.rgb + p_wg_ga * (
            texture2D(texture, textureCoordinate + vec2(ga.x, 0.0)).rgb
            + texture2D(texture, textureCoordinate - vec2(ga.x, 0.0)).rgb
            + texture2D(texture, textureCoordinate + vec2(0.0, ga.y)).rgb
            + texture2D(texture, textureCoordinate - vec2(0.0, ga.y)).rgb)) * p_inv_wg_ga_sum;
    vec2 bi = texOffset * p_k_bi;
    smoothed = vec3(0.0);
    smoothedWeights = 0.0;
    addBilateral(vec2(0.0), 1.0, gauss);
    addBilateral(vec2(bi.x, 0.0), p_wg_space, gauss);
    addBilateral(vec2(-bi.x, 0.0), p_wg_space, gauss);
    addBilateral(vec2(0.0, bi.y), p_wg_space, gauss);
    addBilateral(vec2(0.0, -bi.y), p_wg_space, gauss);
    vec3 color = smoothed / smoothedWeights;
    color = mix(color, lookup(lut_texture0, color), p_LUT_ratio0);
    color = mix(color, lookup(lut_texture1, color), p_LUT_ratio1);
    color = mix(color, lookup(lut_texture2, color), p_LUT_ratio2);
    gl_FragColor = vec4(color, centre.a);
}
