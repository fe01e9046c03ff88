precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D texture;
uniform vec2 texOffset;
uniform float p_k_ga;
uniform float p_k_bi;
uniform float p_inv_uni_sigColor2x2;
uniform float p_R_win_ga2;
uniform float p_R_win_bi2;
uniform float p_a_ga;
uniform float p_a_space;

// Gaussian pass, then a bilateral pass whose colour weights compare with the Gaussian result.
// Both run over the 3x3 neighbours at k steps of texOffset that lie inside the window radius,
// each weighted by exp(-a * d2 / 2) at squared distance d2.
void main() {
    vec4 centre = texture2D(texture, textureCoordinate);
    vec3 gauss = vec3(0.0);
    float gaussWeights = 0.0;
    vec3 smoothed = vec3(0.0);
    float smoothedWeights = 0.0;
    for (int i = -1; i <= 1; i++) {
        for (int j = -1; j <= 1; j++) {
            vec2 offset = vec2(float(i), float(j));
            float d2 = dot(offset, offset);
            if (d2 <= p_R_win_ga2) {
                float w = exp(-0.5 * p_a_ga * d2);
                gauss += w * texture2D(texture, textureCoordinate + offset * texOffset * p_k_ga).rgb;
                gaussWeights += w;
            }
        }
    }
    gauss /= gaussWeights;
    for (int i = -1; i <= 1; i++) {
        for (int j = -1; j <= 1; j++) {
            vec2 offset = vec2(float(i), float(j));
            float d2 = dot(offset, offset);
            if (d2 <= p_R_win_bi2) {
                vec3 c = texture2D(texture, textureCoordinate + offset * texOffset * p_k_bi).rgb;
                vec3 diff = c - gauss;
                float w = exp(-0.5 * p_a_space * d2 - dot(diff, diff) * p_inv_uni_sigColor2x2);
                smoothed += w * c;
                smoothedWeights += w;
            }
        }
    }
    vec3 color = smoothed / smoothedWeights;
    gl_FragColor = vec4(color, centre.a);
}
